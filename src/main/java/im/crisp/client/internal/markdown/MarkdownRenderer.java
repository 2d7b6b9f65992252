/*
 * Builds the Markwon instance that renders chat markdown for a view. It combines the chat-specific
 * plugins with the library's core, image, linkify and table plugins. Table colors are derived from
 * the text color.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown2.ChatMarkdownPlugin;
import im.crisp.client.internal.link.LinkTouchPlugin;
import im.crisp.client.internal.plugin.DefaultPlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

public final class MarkdownRenderer {

  public static Markwon createMarkwon(
      @NonNull Context context,
      @NonNull View view,
      @ColorInt int textColor,
      @ColorInt int linkColor) {
    // The table theme reuses the text RGB at several alphas: transparent odd rows, headers at 38
    // of 255 and borders at 64. For example, black text gives borders of argb(64, 0, 0, 0).
    int r = Color.red(textColor);
    int g = Color.green(textColor);
    int b = Color.blue(textColor);
    TableTheme tableTheme =
        TableTheme.buildWithDefaults(context)
            .tableOddRowBackgroundColor(Color.argb(0, r, g, b))
            .tableHeaderRowBackgroundColor(Color.argb(38, r, g, b))
            .tableBorderColor(Color.argb(64, r, g, b))
            .build();
    // builderNoCore leaves out the automatic core plugin, so CorePlugin takes part only where it
    // is registered here.
    return Markwon.builderNoCore(context)
        .usePlugin(DefaultPlugin.create())
        .usePlugin(ChatMarkdownPlugin.create(context, textColor))
        .usePlugin(LinkTouchPlugin.create(view))
        .usePlugin(CorePlugin.create())
        .usePlugin(ImagesPlugin.create())
        .usePlugin(MarkdownThemePlugin.create(context, textColor, linkColor))
        .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS, true))
        .usePlugin(TablePlugin.create(tableTheme))
        .build();
  }
}
