// Stand-in for the Facebook SDK's GameRequestContent, not the real library: title, message and recipient of a game request.
package com.facebook.share.model;

/**
 * Content of a game request, made with {@link Builder}.
 */
public class GameRequestContent {
    private final String title;
    private final String message;
    private final String to;

    private GameRequestContent(Builder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.to = builder.to;
    }

    public static class Builder {
        private String title;
        private String message;
        private String to;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
