/*
 * Holds one coin record: an amount, a coin type, an operation type and a running total, set field
 * by field through setters or in one step through the nested Builder. The builder keeps its own
 * copies and writes them into a fresh instance only in build(), so later builder calls never
 * change an object already built.
 */
package com.dataeye.sdk.client.domain;

public class DCCoin {
    /**
     * 代币数量
     */
    private int coinNum;
    /**
     * 货币类型
     */
    private String coinType = "";
    /**
     * 操作类型
     */
    private String type = "";

    /**
     * Stays 0 unless setTotalCoin or the builder supplies a value.
     */
    private int totalCoin;

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getCoinNum() {
        return coinNum;
    }

    public void setCoinNum(int coinNum) {
        this.coinNum = coinNum;
    }

    public String getCoinType() {
        return coinType;
    }

    public void setCoinType(String coinType) {
        this.coinType = coinType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTotalCoin() {
        return totalCoin;
    }

    public void setTotalCoin(int totalCoin) {
        this.totalCoin = totalCoin;
    }

    /**
     * Its string fields start as null, so build() without coinType() or type() leaves those fields
     * null instead of the empty strings a plain new DCCoin starts with.
     */
    public static class Builder {
        private int coinNum;
        private int totalCoin;
        private String coinType;
        private String type;

        public Builder coinNum(int val) {
            this.coinNum = val;
            return this;
        }

        public Builder totalCoin(int val) {
            this.totalCoin = val;
            return this;
        }

        public Builder coinType(String val) {
            this.coinType = val;
            return this;
        }

        public Builder type(String val) {
            this.type = val;
            return this;
        }

        public DCCoin build() {
            DCCoin coin = new DCCoin();
            coin.coinNum = this.coinNum;
            coin.totalCoin = this.totalCoin;
            coin.coinType = this.coinType;
            coin.type = this.type;
            return coin;
        }

    }

}
