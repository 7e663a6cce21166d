package it.velnerex.printanywhere.util;

/** Counts the file actions as clicks toward the next interstitial. */
public class ADVManagerPA {
    private final PresageManager presage;

    public ADVManagerPA(PresageManager presage) {
        this.presage = presage;
    }

    public void Print() {
        presage.ClickIncreaser();
    }

    public void Preview() {
        presage.ClickIncreaser();
    }

    public void Share() {
        presage.ClickIncreaser();
    }
}
