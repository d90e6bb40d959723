/*
 * Fixed set of codes passed when reporting debug events.
 */
package so.plotline.insights.Helpers;

/**
 * Codes of the debug events that sendDebugEvent reports; each is identified by its name.
 */
public enum DebugCode {
    PL_I_PUSH_PERMISSION_ALREADY_ACTIVE,
    PL_E_RESOURCE_LOADING_FAILED
}
