// Stand-in for NeoForge's event for submitting custom geometry in a frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class SubmitCustomGeometryEvent extends Event {}
