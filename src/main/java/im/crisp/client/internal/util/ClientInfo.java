/*
 * Holds small facts shared across the client. Two sentinel dates bracket message groups that get
 * no date row. The file provider authority is derived from the host app's package. A message
 * counts as processed once any file it carries has a URL. The client description is built as a
 * JSON string from the platform, SDK level and default locale.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Date;
import java.util.Locale;

/**
 * Facts about this client.
 */
public final class ClientInfo {

    /**
     * Dates of the message groups shown without a date row: local messages before the
     * conversation, and after it.
     */
    public static final Date UNDATED_START = new Date(0);
    /**
     * Long.MAX_VALUE milliseconds is the latest instant a Date can hold, so this sorts after every
     * real timestamp, just as new Date(0) sorts before any positive one.
     */
    public static final Date UNDATED_END = new Date(Long.MAX_VALUE);

    @NonNull
    public static String getFileProviderAuthority(@NonNull Context context) {
        // Each host app gets its own authority; for package com.example.app this yields
        // com.example.app.crisp.fileprovider.
        return context.getPackageName() + ".crisp.fileprovider";
    }

    /**
     * A message is processed unless it is a file that has no URL yet.
     */
    public static boolean isProcessed(@NonNull ChatMessage message) {
        // The cast runs only when isFile() is true, because non-file messages short-circuit first.
        return !message.isFile() || ((FileField) message.getContent()).getUrl() != null;
    }

    /**
     * The client description sent with the prelude request.
     */
    @NonNull
    public static String getSerialized() {
        JsonObject info = new JsonObject();
        info.addProperty("platform", "android");
        // SDK_INT is added as a JSON number rather than a string.
        info.addProperty("os", Build.VERSION.SDK_INT);
        info.addProperty("locale", Locale.getDefault().toLanguageTag());
        return info.toString();
    }
}
