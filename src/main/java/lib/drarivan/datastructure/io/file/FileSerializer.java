/*
 * Declares the serializer contract that the file repository relies on to read a file's header
 * alone, read a whole entity, and write an entity to a stream. Headers are identifiable and
 * comparable, so lists of them can be sorted. DefaultFileHeader orders by identifier, and DomUtil
 * reads typed XML attributes.
 */
package lib.drarivan.datastructure.io.file;

import app.model.Identifiable;
import app.model.Identifier;
import app.model.KeyValueMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public interface FileSerializer {

    FileHeader readHeader(URI uri, InputStream input);

    void writeEntity(Identifiable entity, URI output, OutputStream stream) throws IOException, ParserConfigurationException;

    Identifiable readEntity(URI uri, InputStream input) throws IOException, IllegalAccessException, InstantiationException, InterruptedException, ExecutionException, ParserConfigurationException, SAXException;

    /**
     * Header information of a stored file.
     */
    public static interface FileHeader extends Identifiable, Comparable {
    }

    /**
     * Header holding key-value attributes, ordered by its identifier.
     */
    public static class DefaultFileHeader extends KeyValueMap.IdentifiedItem implements FileHeader {

        @Override
        public int compareTo(Object other) {
            return compareHeaders((FileHeader) other);
        }

        public int compareHeaders(FileHeader other) {
            return getIdentifier().compareIdentifiers(other.getIdentifier());
        }

        public KeyValueMap getBase() {
            return getAttributes();
        }

        public DefaultFileHeader(Identifier identifier) {
            super(identifier);
        }
    }

    public final static class DomUtil {
        /**
         * Returns defaultValue for a missing or blank attribute; any other text goes through
         * Boolean.valueOf, so only "true", in any case, gives true.
         */
        public static boolean getBooleanAttribute(Element element, String name, boolean defaultValue) {
            String s = element.getAttribute(name);

            if (s != null && !s.trim().isEmpty())
                return Boolean.valueOf(s);
            else
                return defaultValue;
        }
    }
}
