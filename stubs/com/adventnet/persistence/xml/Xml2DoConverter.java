// Stand-in for the persistence framework's XML reader of seed data. The form read:
//   <data>                                   any root element, holding the rows
//     <App app_name="AaaServer">             element name = table, attributes = columns
//       <Configuration config_name="x" config_value="y"/>   nested element = child row
//     </App>
//   </data>
// Attribute values are Strings. The flag of transform() turns on DTD validation.
package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class Xml2DoConverter {

    public static DataObject transform(URL url, boolean flag) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(flag);
        Element root;
        try (InputStream in = url.openStream()) {
            root = factory.newDocumentBuilder().parse(in, url.toString()).getDocumentElement();
        }
        return new XmlDataObject(children(root));
    }

    private static List<Row> children(Element element) {
        List<Row> rows = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                Map<String, Object> columns = new LinkedHashMap<>();
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    columns.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                }
                rows.add(new Row(e.getTagName(), columns, children(e)));
            }
        }
        return rows;
    }

    private static final class XmlDataObject implements DataObject {

        private final List<Row> roots;

        XmlDataObject(List<Row> roots) {
            this.roots = roots;
        }

        @Override
        public Iterator<Row> getRows(String table, Row parent) {
            List<Row> rows = new ArrayList<>();
            for (Row row : parent == null ? roots : parent.children()) {
                if (table == null || row.table().equalsIgnoreCase(table)) {
                    rows.add(row);
                }
            }
            return rows.iterator();
        }

        @Override
        public Iterator<Row> getRows(String table, Criteria criteria) {
            List<Row> rows = new ArrayList<>();
            collect(roots, new ArrayDeque<>(), table, criteria, rows);
            return rows.iterator();
        }

        private static void collect(List<Row> level, Deque<Row> path, String table, Criteria criteria, List<Row> out) {
            for (Row row : level) {
                path.push(row);
                if (row.table().equalsIgnoreCase(table) && matches(path, criteria)) {
                    out.add(row);
                }
                collect(row.children(), path, table, criteria, out);
                path.pop();
            }
        }

        /** path holds the row first, then its enclosing rows outwards. */
        private static boolean matches(Deque<Row> path, Criteria criteria) {
            if (criteria == null) {
                return true;
            }
            for (Row row : path) {
                if (row.table().equalsIgnoreCase(criteria.column().table())) {
                    Object value = row.get(criteria.column().column());
                    String want = String.valueOf(criteria.value());
                    boolean equal = value != null && (criteria.caseSensitive() ? want.equals(value.toString()) : want.equalsIgnoreCase(value.toString()));
                    switch (criteria.comparator()) {
                        case 0: return equal;
                        case 1: return !equal;
                        default: throw new UnsupportedOperationException("Comparator " + criteria.comparator());
                    }
                }
            }
            return false;
        }
    }
}
