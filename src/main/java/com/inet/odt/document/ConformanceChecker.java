package com.inet.odt.document;

/**
 * Marks known parser features as full or partial in the capability report.
 */
public final class ConformanceChecker
{
    /**
     * Marks a feature band as partially supported.
     *
     * @param report the capability report to update
     * @param band the feature band to mark
     */
    public void markPartial( ParseCapabilityReport report, ParseCapabilityReport.FeatureBand band )
    {
        // This class holds no state and only forwards to setLevel, so any rule for repeated or
        // conflicting marks on one band belongs to the report.
        report.setLevel( band, ParseCapabilityReport.Level.PARTIAL );
    }

    /**
     * Marks a feature band as fully supported.
     *
     * @param report the capability report to update
     * @param band the feature band to mark
     */
    public void markFull( ParseCapabilityReport report, ParseCapabilityReport.FeatureBand band )
    {
        report.setLevel( band, ParseCapabilityReport.Level.FULL );
    }
}
