/*
 * Holds an article as parsed by Gson and turns it into Params, which getUrl combines with a
 * helpdesk base URL to form the address of the article's page.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A helpdesk article.
 */
public final class HelpdeskArticle {

    @SerializedName("id")
    private String id;

    @SerializedName("locale")
    private String locale;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("url")
    private String url;

    @NonNull
    public Params getParams() {
        // Only the id and locale are carried over; query and category stay null.
        return new Params(id, locale, null, null);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return The article's page in the helpdesk at that URL.
     */
    @NonNull
    public static String getUrl(@NonNull String helpdeskUrl, @NonNull Params article) {
        // Plain concatenation adds no slash after helpdeskUrl: base "base/", locale "en" and id
        // "abc" give "base/en/article/abc/".
        return helpdeskUrl + article.getLocale() + "/article/" + article.getArticleId() + "/";
    }

    /**
     * What identifies an article to open.
     */
    public static final class Params {

        /**
         * All fields are final, so a Params never changes after construction.
         */
        @NonNull
        private final String articleId;
        @NonNull
        private final String locale;
        @Nullable
        private final String query;
        @Nullable
        private final String categoryId;

        /**
         * Arguments are stored as given, with no null checks despite the annotations.
         */
        public Params(@NonNull String articleId, @NonNull String locale, @Nullable String query,
                      @Nullable String categoryId) {
            this.articleId = articleId;
            this.locale = locale;
            this.query = query;
            this.categoryId = categoryId;
        }

        @NonNull
        public String getArticleId() {
            return articleId;
        }

        @NonNull
        public String getLocale() {
            return locale;
        }
    }
}
