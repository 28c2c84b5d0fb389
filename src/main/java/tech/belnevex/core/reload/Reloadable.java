/*
 * A screen that can show its page again from the start; the worker's "Reload" event reaches the
 * current activity through it (dispatch.ReloadHandler).
 */
package tech.belnevex.core.reload;

public interface Reloadable {

    void reload();
}
