package ru.selrinia.messenger.plugins;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ru.selrinia.messenger.MainActivity;

/**
 * Bridged plugin for the system bars theme. It forwards the requested theme to
 * MainActivity.applyThemeFromJs(), which stores it and recolours the bars.
 */
@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {

    /**
     * Applies the given theme to the system bars.
     * theme = 'light' → light theme; anything else (default 'dark') → dark theme.
     */
    @PluginMethod
    public void apply(PluginCall call) {
        // Only the exact string "light" selects the light theme; a missing value or any other
        // value gives dark.
        boolean isLight = "light".equals(call.getString("theme", "dark"));
        AppCompatActivity activity = getActivity();
        // If the host activity is not MainActivity nothing is applied, but the call still
        // resolves.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).applyThemeFromJs(isLight ? "light" : "dark");
        }
        call.resolve();
    }

}
