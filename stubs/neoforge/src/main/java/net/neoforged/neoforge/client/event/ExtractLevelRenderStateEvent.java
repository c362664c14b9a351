// Stand-in for NeoForge's event fired when the level's render state has been extracted.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ExtractLevelRenderStateEvent extends Event {}
