package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A helpdesk article.
 */
public final class HelpdeskArticle {

    /**
     * What identifies an article to open.
     */
    public static final class Params {

        @NonNull
        private final String articleId;
        @NonNull
        private final String locale;
        @Nullable
        private final String query;
        @Nullable
        private final String categoryId;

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
