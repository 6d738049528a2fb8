/*
 * Writes KeyValueMap blocks as repeated child elements named by tag ("attributes" unless another
 * is given), each holding one "entry" element per key with the value as its text, and reads them
 * back in document order.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.xml.XmlWriter;

import org.w3c.dom.Element;

/**
 * Key-value blocks as child elements: {@code <tag><entry key="K">V</entry>...</tag>}, one element
 * per block.
 */
public class BlockXmlCodec {
    private final String tag;

    public BlockXmlCodec() {
        this("attributes");
    }

    public BlockXmlCodec(String tag) {
        this.tag = tag;
    }

    public KeyValueMap[] readBlocks(Element parent) {
        List<KeyValueMap> blocks = new ArrayList<>();
        // Only direct children named tag are read; a block with no entries becomes an empty map.
        for (Element block : XmlWriter.getChildElements(parent, tag)) {
            KeyValueMap map = new KeyValueMap();
            for (Element entry : XmlWriter.getChildElements(block, "entry"))
                map.put(entry.getAttribute("key"), entry.getTextContent());
            blocks.add(map);
        }
        return blocks.toArray(new KeyValueMap[blocks.size()]);
    }

    public void writeBlocks(Element parent, KeyValueMap... blocks) {
        for (KeyValueMap map : blocks) {
            // Null blocks write nothing, so reading returns fewer maps than were written: {a,
            // null, b} reads back as {a, b}.
            if (map == null)
                continue;
            Element block = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
            // asMap returns a sorted copy, so entries are written in case-insensitive key order.
            for (Map.Entry<String, String> entry : map.asMap().entrySet()) {
                Element element = (Element) block.appendChild(parent.getOwnerDocument().createElement("entry"));
                element.setAttribute("key", entry.getKey());
                if (entry.getValue() != null)
                    element.setTextContent(entry.getValue());
            }
        }
    }
}
