/*
 * Gives Mod Menu a factory that opens the settings screen with the current screen as its parent.
 */
package dev.imageblock.display.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ImageBlockModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<DisplaySettingsScreen> getModConfigScreenFactory() {
		return DisplaySettingsScreen::new;
	}
}
