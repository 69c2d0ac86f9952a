/* Basic methods for parsing XML commands, no tree structure or such things are supported
*/
public class jddXMLparser {

    /**
     * Every call overwrites these fields, so they only hold the positions found by the most recent
     * search.
     */
    int startPos, endPos;

    /** getnextTag retrieves the next tag name, without its delimiters
     *  search delimiters
     *  search for nexe "<" char ... found start position
     *  search for next ">" char ... found end position
     *  return char from strartPosition + 1 to endPosition
     * @param XMLin should be a string that contains XML data
     * @return next tag (without the delimiters) int the XMLstream - from startPos + 1 to endPosition, or null if none is found
     **/
    public String getNextTag(String XMLin) {
        this.startPos = XMLin.indexOf("<");
        this.endPos = XMLin.indexOf(">");
        // Returns null when ">" comes before "<" or nothing lies between them, so "<>" gives null;
        // for "a<cmd>b", startPos is 1 and endPos is 5, returning "cmd".
        if ((this.startPos >= 0) && (this.endPos > this.startPos + 1)) {
            return (XMLin.substring(this.startPos + 1, this.endPos));
        } else {
            return (null);
        }
    }

    /**
     * getNextCommand retrieves the command found
     *
     * @param tag
     * @param XMLin
     * @return the substring between the tag tags
     * @throws Exception
     */
    public String getNextCommand(String tag, String XMLin) throws Exception {
        String XMLInitTag = "<" + tag + ">";
        String XMLEndTag = "</" + tag + ">";

        startPos = XMLin.indexOf(XMLInitTag);
        if (startPos < 0) {
            throw (new Exception("XML error, " + tag + " no such command"));
        }
        endPos = XMLin.indexOf(XMLEndTag);
        // Fails both when no closing tag exists (endPos is -1) and when it lies inside the opening
        // tag; for tag "x", "<x></x>" gives startPos 0 and endPos 3, returning an empty string.
        if (endPos < (startPos + XMLInitTag.length())) {
            throw (new Exception("XML error: malformed xml, missing closing tag for " + tag));
        } else {
            // OK, return the content between the opening and the closing tag
            return (
                XMLin.substring(
                    startPos + XMLInitTag.length(),
                    endPos
                )
            );
        }
    }

    /**
     * eliminateNextCommand drops the command found
     *
     * @param tag
     * @param XMLin
     * @return the rest of XMLin following the closing tag
     * @throws Exception
     */
    public String eliminateNextCommand(String tag, String XMLin) throws Exception {
        String XMLInitTag = "<" + tag + ">";
        String XMLEndTag = "</" + tag + ">";

        startPos = XMLin.indexOf(XMLInitTag);
        if (startPos < 0) {
            throw (new Exception("XML error, " + tag + " no such command"));
        }
        endPos = XMLin.indexOf(XMLEndTag);
        if (endPos < (startPos + XMLInitTag.length())) {
            throw (new Exception("XML error: malformed xml, missing closing tag for " + tag));
        } else {
            // OK, return the string XMLin after the closing tag, with the elaborated xml command eliminated
            return (
                XMLin.substring(
                    endPos + XMLEndTag.length()));
        }
    }

    /**
     * loads the target file from disk
     *
     * @param fileName
     * @return simple string with the file's content
     */
    public static String loadXMLFile(String fileName)
        throws Exception {
        java.io.File XMLcommands = new java.io.File(fileName);
        String fileText="";
        if (!XMLcommands.isFile()) {
            throw(new Exception("Can't load "+fileName+", file does not exsists"));
        } else {
        java.io.InputStream srcStream = new java.io.FileInputStream(fileName);
        try {
            // No charset is given, so the platform default decodes the bytes.
            java.io.LineNumberReader in = new java.io.LineNumberReader(
                    new java.io.InputStreamReader(srcStream));
            String line;
            while ((line = in.readLine()) != null) {
                // Every line, including the last, is rejoined with "\r\n", whatever terminators
                // the file had.
                fileText = fileText + line+"\r\n";
                }
                in.close();
                return(fileText);
            } // end try
            catch (Exception ex) {
                throw (ex);
                }
            finally {
                srcStream.close();
                }
        }
    }
}
