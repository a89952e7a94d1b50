/*
 * Records one balance change of a bus card: the old and new balance, the amount spent and the card
 * identity, with a toString that lists every field for logging.
 */
package com.vivo.ese.widget.bean;

public class ChangeBalanceBusCardInfo {
    public String aid;//卡AID
    public String cardName;
    public String shortCardName;
    /**
     * No unit and no link between the amounts are enforced here; consumption is stored as given
     * and is not computed from the two balances.
     */
    public long newBalance;
    public long oldBalance;
    public long consumption;//消费金额
    public String cardCode;//城市Code

    @Override
    public String toString() {
        return "ChangeBalanceBusCardInfo{" +
                "aid='" + aid + '\'' +
                ", cardName='" + cardName + '\'' +
                ", consumption=" + consumption +
                ", cardCode='" + cardCode + '\'' +
                ", shortCardName='" + shortCardName + '\'' +
                ", newBalance=" + newBalance +
                ", oldBalance=" + oldBalance +
                '}';
    }
}
