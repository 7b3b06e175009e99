/*
 * Value for one item event, with string fields starting empty and counts at zero, read through
 * getters and filled by its Builder.
 */
package com.dataeye.sdk.client.domain;

/**
 * Holds one item event: buy, get or use.
 */
public class DCItem {
    /**
     * 道具ID
     */
    private String itemId = "";
    /**
     * 道具类型
     */
    private String itemType = "";
    /**
     * 道具数量
     */
    private int itemCnt;
    /**
     * 购买花费的代币数量
     */
    private int coinNum;
    /**
     * 代币类型
     */
    private String coinType = "";
    /**
     * 获得或消耗的原因
     */
    private String reason = "";

    /**
     * Returns a fresh builder on each call, so builders share no state.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public int getItemCnt() {
        return itemCnt;
    }

    public int getCoinNum() {
        return coinNum;
    }

    public String getCoinType() {
        return coinType;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Mutable staging for DCItem; every setter returns the same builder so calls chain.
     */
    public static class Builder {
        private String itemId;
        private String itemType;
        private int itemCnt;
        private int coinNum;
        private String coinType;
        private String reason;

        public Builder itemId(String val) {
            this.itemId = val;
            return this;
        }

        public Builder itemType(String val) {
            this.itemType = val;
            return this;
        }

        public Builder itemCnt(int val) {
            this.itemCnt = val;
            return this;
        }

        public Builder coinNum(int val) {
            this.coinNum = val;
            return this;
        }

        public Builder coinType(String val) {
            this.coinType = val;
            return this;
        }

        public Builder reason(String val) {
            this.reason = val;
            return this;
        }

        /**
         * Copies every builder field as it stands, so a string never set on the builder comes out
         * null, not the empty string the DCItem field starts with, while unset counts are 0.
         * Example: newBuilder().itemId("sword").itemCnt(2).build() gives itemType null and coinNum
         * 0.
         */
        public DCItem build() {
            DCItem item = new DCItem();
            item.itemId = this.itemId;
            item.itemType = this.itemType;
            item.itemCnt = this.itemCnt;
            item.coinNum = this.coinNum;
            item.coinType = this.coinType;
            item.reason = this.reason;
            return item;
        }
    }

}
