/**
 * One database of an index parameter.
 */
final class IndexParamDb {
    /**
     * All fields start null or false until the applet fills them in.
     */
    String URLNoExt;		/* Database URL without the ".his" extension */
    String BaseUrl0;		/* Base URL prefixed to relative page names, or null */
    String Description;		/* Read from the System file by ReadIndexParamDescription */
    boolean Selected;		/* Included in searches (Subsets) */
}
