/*
 * Names a list style and maps level numbers to their ListLevel. getLevels returns the live map,
 * which callers fill, and getLevel gives null for a level with no entry.
 */
package com.inet.odt.document.elements.style;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ListStyle {
    
    private final String name;
    private final Map<Integer,ListLevel> levels = new HashMap<Integer,ListLevel>();

    public ListStyle( @Nonnull String name ) {
        this.name = name;
    }

    public @Nonnull String getName() {
        return name;
    }

    public @Nonnull Map<Integer,ListLevel> getLevels() {
        return levels;
    }

    public @Nullable ListLevel getLevel( int level ) {
        return levels.get( level );
    }
}
