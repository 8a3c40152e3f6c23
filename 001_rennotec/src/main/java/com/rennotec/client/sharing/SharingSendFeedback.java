/*
 * Builds the credit balance line shown after a send; paid senders and accounts without credits get
 * an empty string.
 */
package com.rennotec.client.sharing;

final class SharingSendFeedback {
    private SharingSendFeedback() {}

    static String receipt(SharingApiClient.SendReceipt receipt, boolean paidSender) {
        if (paidSender || !receipt.creditsEnabled()) return "";
        return "Balance: " + receipt.balance() + " credits (last send used "
                + receipt.creditsSpent() + ").";
    }
}
