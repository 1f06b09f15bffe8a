/*
 * The non-fatal that DiagnosticsReporter records: named by the failure stage, with no stack of
 * interest beyond where it was recorded.
 */
package app.update;

public final class ReportedFailure extends Exception {
    public ReportedFailure(String stageName) {
        super(stageName);
    }
}
