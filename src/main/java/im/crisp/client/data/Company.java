/*
 * Holds the visitor's company as an immutable value. Gson writes it under the keys "name", "url"
 * and "description", and the dispatcher sends it as the session's company.
 */
package im.crisp.client.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The visitor's company.
 */
public final class Company {

    @SerializedName("name")
    private final String name;
    @SerializedName("url")
    @Nullable
    private final URL url;
    @SerializedName("description")
    @Nullable
    private final String description;

    /**
     * @param name        The company's name
     * @param url         Its website, if known
     * @param description What it does, if known
     */
    public Company(@NonNull String name, @Nullable URL url, @Nullable String description) {
        // Stores the arguments as given, nulls included; the name is not checked here.
        this.name = name;
        this.url = url;
        this.description = description;
    }
}
