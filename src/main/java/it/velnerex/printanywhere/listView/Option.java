package it.velnerex.printanywhere.listView;

/**
 * One row of a file list: the name shown, a marker or description (data) and the full path.
 * Rows sort by name, ignoring case.
 */
public class Option implements Comparable<Option> {
    private final String name;
    private final String data;
    private final String path;

    public Option(String name, String data, String path) {
        this.name = name;
        this.data = data;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    /** The text that the list adapters show. */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Option o) {
        return name.compareToIgnoreCase(o.getName());
    }
}
