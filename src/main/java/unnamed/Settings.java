/*
 * soundEnabled is static and global; the chat and spectator switches belong to each instance, such
 * as Utils.settings.
 */
package unnamed;

// 游戏设置
public final class Settings {

    public static boolean soundEnabled = true;
    public boolean chatEnabled = true;
    public boolean allowSpectators = true;
}
