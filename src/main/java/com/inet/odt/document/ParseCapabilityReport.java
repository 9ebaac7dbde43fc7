package com.inet.odt.document;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Records how well a parse maps each {@link FeatureBand feature band} +
 * any unrecognised element names found while parsing.
 *
 * <p>Feature bands are set to {@link Level#NONE} by default; callers mark a band with a higher
 * level via {@link #setLevel(FeatureBand, Level)}. Unknown element URI+local-name pairs
 * accumulate in {@link #getUnknownElements()} with no escalation — they are informational only.
 *
 * <p>This class is not immutable; the caller mutates it during the parse. Afterwards, call
 * {@link #getLevels()}, {@link #getUnknownElements()}, or {@link #gaps(Level)} to
 * inspect the result.
 */
public class ParseCapabilityReport {

    /** The parse feature bands. */
    public enum FeatureBand {
        PAGE_LAYOUT,
        NOTES,
        ANNOTATIONS,
        CHARTS,
        TABLES_ADVANCED,
        GRAPHICS_ADVANCED,
        TYPOGRAPHY,
        WHITESPACE
    }

    /**
     * Confidence level for a {@link FeatureBand}. Levels are ordered:
     * {@link #NONE} {@literal <} {@link #PARTIAL} {@literal <} {@link #FULL}.
     */
    public enum Level {
        /** Default; parse produced no recognised content for this band. */
        NONE,
        /** Some recognised content was seen, but not all variants are covered. */
        PARTIAL,
        /** All known variants for this band were parsed correctly. */
        FULL
    }

    /**
     * Numeric rank used to compare levels. Higher wins.
     */
    private static int rank(@Nonnull Level level) {
        return switch (level) {
            case NONE -> 0;
            case PARTIAL -> 1;
            case FULL -> 2;
        };
    }

    private final EnumMap<FeatureBand, Level> levels = new EnumMap<>(FeatureBand.class);
    private final Set<String> unknownElements = new LinkedHashSet<>();

    /** Creates a report with every {@link FeatureBand} initialised to {@link Level#NONE}. */
    public ParseCapabilityReport() {
        for (FeatureBand b : FeatureBand.values()) {
            levels.put(b, Level.NONE);
        }
    }

    /**
     * Sets the level for {@code band} unless {@code level} is lower than the current value.
     * Never reduces a band's level (escalate-only).
     *
     * @param band  the feature band to update
     * @param level proposed new level (applied only if not lower than current)
     */
    public void setLevel(@Nonnull FeatureBand band, @Nonnull Level level) {
        Level cur = levels.get(band);
        if (rank(level) >= rank(cur)) {
            levels.put(band, level);
        }
    }

    /**
     * Records that an element with the given namespace URI and local name was
     * encountered during parse but is not handled. The pair is stored at most once; repeated
     * observations of the same pair are silently ignored. The first observation of each unique
     * pair emits a {@code LogManager.getApplicationLogger().debug(...)} message.
     *
     * @param nsUri     namespace URI of the element
     * @param localName element local name
     */
    public void recordUnknownElement(@Nonnull String nsUri, @Nonnull String localName) {
        String key = nsUri + "|" + localName;
        if (unknownElements.add(key)) {
            Logger logger = LogManager.getApplicationLogger();
            if (logger.isDebug()) {
                logger.debug("Unknown ODT element found while parsing: " + key);
            }
        }
    }

    /**
     * Returns a snapshot of the current level map. Every {@link FeatureBand} is present as a key.
     * The returned map is created by {@link Map#copyOf(Map)} and is independent of this instance.
     *
     * @return unmodifiable, independent copy of the band-to-level mapping
     */
    @Nonnull
    public Map<FeatureBand, Level> getLevels() {
        return Map.copyOf(levels);
    }

    /**
     * Returns an unmodifiable snapshot of the unique {@code nsUri|localName} pairs collected by
     * {@link #recordUnknownElement(String, String)}.
     *
     * @return unmodifiable set of {@code "nsUri|localName"} strings observed during parse
     */
    @Nonnull
    public Set<String> getUnknownElements() {
        return Set.copyOf(unknownElements);
    }

    /**
     * Returns the set of bands whose current level is below {@code minimum}.
     *
     * @param minimum the minimum acceptable level; bands below this level are returned
     * @return new set of bands that have not yet reached {@code minimum}
     */
    @Nonnull
    public Set<FeatureBand> gaps(@Nonnull Level minimum) {
        int minR = rank(minimum);
        EnumSet<FeatureBand> out = EnumSet.noneOf(FeatureBand.class);
        for (Map.Entry<FeatureBand, Level> e : levels.entrySet()) {
            if (rank(e.getValue()) < minR) {
                out.add(e.getKey());
            }
        }
        return out;
    }
}
