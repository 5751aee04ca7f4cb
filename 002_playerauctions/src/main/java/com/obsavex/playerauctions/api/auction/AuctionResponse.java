package com.obsavex.playerauctions.api.auction;

public enum AuctionResponse {

    SUCCESS, CANCELLED;

    String message;

    /**
     * Set the message if failing.
     * @param string Message
     * @return AuctionResponse
     */
    public AuctionResponse setMessage(String string) {
        this.message = string;
        return this;
    }

    /**
     * Get the message if failing.
     * @return String
     */
    public String getMessage() {
        if (this.message == null) return null;
        String message = this.message;
        this.message = null;
        return message;
    }

    public boolean isSuccessful() {
        return this == SUCCESS;
    }

}
