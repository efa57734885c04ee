/*
 * Holds one seat's data from the server and its per-round counters; scoreCards and brightCards are
 * filled up to their counts.
 */
package unnamed;

public final class Player {

    public int seat;            // 服务器座位 1..4
    public String nickname = "";
    public String info = "";
    public int score;
    public int state;
    public int bid;
    public int allowWatch;
    public int playCount;       // 倒计时用完的次数
    public int[] scoreCards = new int[32];  // 赢得的分牌
    public int scoreCardCount;
    public int[] brightCards = new int[8];  // 亮出的牌
    public int brightCount;
}
