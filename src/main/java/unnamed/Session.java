/*
 * Holds the nickname, shared through the static Utils.session instance.
 */
package unnamed;

public final class Session {

    public String userName;     // 大厅中输入的昵称
}
