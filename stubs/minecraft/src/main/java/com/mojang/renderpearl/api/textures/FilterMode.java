// Stand-in for renderpearl's texture filter modes.
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
