/*
 * Callback that receives a partner's name and id when onPair is invoked.
 */
package app.support;

public interface PairListener {
    void onPair(String partnerName, String partnerId);
}
