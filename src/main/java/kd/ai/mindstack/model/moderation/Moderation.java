/*
 * Verdict of a moderation model: whether the text is flagged, and which text was flagged.
 */
package kd.ai.mindstack.model.moderation;

public class Moderation {

    private final boolean flagged;
    private final String flaggedText;

    public Moderation(boolean flagged, String flaggedText) {
        this.flagged = flagged;
        this.flaggedText = flaggedText;
    }

    public boolean flagged() {
        return flagged;
    }

    public String flaggedText() {
        return flaggedText;
    }
}
