/*
 * Immutable record of a message author read from the JSON. Its identity is the user ID, author
 * type and nickname, so two records that differ only in avatar compare equal.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Objects;

/**
 * Who wrote a message: an operator (with a user ID) or the website itself.
 */
public final class MessageAuthor {

    @SerializedName("user_id")
    @Nullable
    private final String userId;
    @SerializedName("nickname")
    @Nullable
    private final String nickname;
    @SerializedName("type")
    @Nullable
    private final AuthorType type;
    @SerializedName("avatar")
    @Nullable
    private final URL avatar;

    public MessageAuthor(@NonNull String userId, @Nullable String nickname, @Nullable AuthorType type,
                         @Nullable URL avatar) {
        this.userId = userId;
        this.nickname = nickname;
        this.type = type;
        this.avatar = avatar;
    }

    /**
     * For authors with no user ID, such as the website. userId stays null, and equals then matches
     * on type and nickname alone.
     */
    public MessageAuthor(@NonNull AuthorType type, @Nullable String nickname, @Nullable URL avatar) {
        this.userId = null;
        this.nickname = nickname;
        this.type = type;
        this.avatar = avatar;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }

    /**
     * The avatar is left out, so a changed avatar URL alone never makes two authors unequal. It
     * also keeps URL.equals, which can resolve host names, out of comparisons.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageAuthor)) return false;
        MessageAuthor other = (MessageAuthor) o;
        return Objects.equals(userId, other.userId) && type == other.type
                && Objects.equals(nickname, other.nickname);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal authors always produce the same
        // hash.
        return Objects.hash(userId, type, nickname);
    }

    public enum AuthorType {
        @SerializedName("operator")
        OPERATOR,
        @SerializedName("website")
        WEBSITE
    }
}
