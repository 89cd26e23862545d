/* Part of the Agora RTM stand-in (see RtmClient): why a call failed. */
package io.agora.rtm;

public class ErrorInfo {
    private final String errorDescription;

    public ErrorInfo(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
