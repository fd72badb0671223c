// Stand-in for the outside resource framework's storage: the resource store behind URI, over JDBC on an embedded
// H2 database (the IAMDB space's JDBC URL). One table per TABLE, made from the message descriptor: a column per
// scalar field and one per key of the path (the message field of that name when there is one). The table
// RESOURCE_META keeps, per TABLE, its key columns from the root, its parent TABLE and its message class, so that
// sub-resources, criteria on other tables and deletes of whole subtrees find their tables.
package com.zoho.resource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.resource.ResourceException.ResourceErrorCode;

final class Store
{
    private static final Logger LOGGER = Logger.getLogger(Store.class.getName());
    static final String ANY = "_@DOUBLE_SLASH@";
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final Map<String, Meta> METAS = new ConcurrentHashMap<>();
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    /**
     * lookup tables of the agents, read together with the rows they mirror: TABLE -> {its columns, source TABLE, the
     * source's columns[, the source rows' condition]}; PARENTGROUP mirrors the sub-group rows (type 2) of GROUPMEMBER, and
     * USERTICKET the user's all-domains tokens
     */
    private static final Map<String, String[]> LOOKUPS = Map.of("ZUID", new String[] { "ZAID, ZUID", "USER", "ZAID, ZUID" },
            "EMAIL", new String[] { "ZAID, ZUID, EMAIL_ID", "USEREMAIL", "ZAID, ZUID, EMAIL_ID" },
            "USERNAME", new String[] { "ZAID, ZUID, USER_NAME", "SCREENNAME", "ZAID, ZUID, SCREEN_NAME" },
            "PARENTGROUP", new String[] { "ZAID, ZGID, PARENT_ZGID", "GROUPMEMBER", "ZAID, ZUID, ZGID", "TYPE = 2" },
            "USERAPP", new String[] { "APP_ID, CREATED_TIME, ZUID", "USERSERVICEDETAILS", "APP_ID, CREATED_TIME, CAST(ZUID AS BIGINT)" },
            "ACCOUNTNAME", new String[] { "ZAID, ACCOUNT_NAME", "ACCOUNT", "ZAID, ACCOUNT_NAME" },
            "DOMAINVSAUTHSECRET", new String[] { "ZAID, ACCOUNT_NAME, AUTH_SECRET", "AUTHSECRET", "ZAID, DOMAIN_NAME, AUTH_SECRET" },
            "USERTICKET", new String[] { "ZAID, ZUID, TICKET, CREATED_TIME", "USERALLDOMAINSTOKEN", "ZAID, ZUID, TOKEN, CREATED_TIME" });

    /** what the store knows of a TABLE: its key columns from the root (its own last), its parent, its message */
    private static final class Meta
    {
        final String table;
        final List<String> keys;
        final String parent;
        final Message proto;

        Meta(String table, List<String> keys, String parent, Message proto)
        {
            this.table = table;
            this.keys = keys;
            this.parent = parent;
            this.proto = proto;
        }

        boolean isText(String column)
        {
            FieldDescriptor f = proto == null ? null : proto.getDescriptorForType().findFieldByName(column.toLowerCase());
            return keys.contains(column.toLowerCase()) || (f != null && f.getJavaType() == FieldDescriptor.JavaType.STRING);
        }
    }

    private Store()
    {
    }

    // ---- operations --------------------------------------------------------------------------------------------

    static synchronized <M extends Message> List<M> read(URI<?, M> uri, int offset, int limit) throws ResourceException
    {
        try
        {
            Connection c = connection();
            Meta m = meta(c, uri);
            QueryString<?> q = uri.query();
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT t.* FROM ").append(from(c, m)).append(" t WHERE ").append(where(c, uri, m, params));
            sql.append(" ORDER BY ");
            if (q != null && q.orderBy != null)
            {
                sql.append("t.").append(q(q.orderBy)).append(q.ascending ? " ASC, " : " DESC, ");
            }
            sql.append(LOOKUPS.containsKey(m.table) ? "2" : "t._ROWID_");
            int count = limit;
            if (q != null && q.count >= 0)
            {
                int left = Math.max(0, q.count - offset);
                count = count < 0 ? left : Math.min(count, left);
            }
            if (count == 0)
            {
                return new ArrayList<>();
            }
            sql.append(" OFFSET ? ROWS");
            params.add((q != null ? q.start : 0) + offset);
            if (count > 0)
            {
                sql.append(" FETCH NEXT ? ROWS ONLY");
                params.add(count);
            }
            List<M> result = new ArrayList<>();
            for (Map<String, Object> row : rows(c, sql.toString(), params))
            {
                Message.Builder b = toBuilder(m, uri.defaultInstance.newBuilderForType(), row);
                if (q != null)
                {
                    for (Map.Entry<String, Criteria> sub : q.subResources.entrySet())
                    {
                        addChildren(c, m, b, row, sub.getKey(), sub.getValue());
                    }
                }
                @SuppressWarnings("unchecked")
                M msg = (M) b.build();
                result.add(msg);
            }
            return result;
        }
        catch (SQLException e)
        {
            throw new ResourceException(ResourceErrorCode.Z101, e);
        }
    }

    static synchronized long count(URI<?, ?> uri) throws ResourceException
    {
        try
        {
            Connection c = connection();
            Meta m = meta(c, uri);
            List<Object> params = new ArrayList<>();
            List<Map<String, Object>> rows = rows(c, "SELECT COUNT(*) N FROM " + from(c, m) + " t WHERE " + where(c, uri, m, params), params);
            return ((Number) rows.get(0).get("N")).longValue();
        }
        catch (SQLException e)
        {
            throw new ResourceException(ResourceErrorCode.Z101, e);
        }
    }

    static synchronized <U extends URI<U, M>, M extends Message> U post(URI<U, M> uri, M message) throws ResourceException
    {
        try
        {
            Connection c = connection();
            Meta m = meta(c, uri);
            message = ResourceDefaults.fill(uri, m.table, message, () -> ((Number) rows(c, "SELECT NEXT VALUE FOR RESOURCE_ID N", new ArrayList<>()).get(0).get("N")).longValue());
            String[] keys = keys(c, uri, m, message, true);
            if (exists(c, m, keys))
            {
                throw new ResourceException(ResourceErrorCode.Z102, "resource exists: " + m.table + " " + Arrays.toString(keys));
            }
            insert(c, m, keys, message);
            ResourceDefaults.afterPost(uri, m.table, message);
            return uri.withKeys(keys);
        }
        catch (SQLException e)
        {
            throw new ResourceException(ResourceErrorCode.Z101, e);
        }
    }

    static synchronized void put(URI<?, ?> uri, Message message) throws ResourceException
    {
        try
        {
            Connection c = connection();
            Meta m = meta(c, uri);
            String[] path = new String[uri.path.length / 3];
            for (int i = 0; i < path.length; i++)
            {
                path[i] = uri.path[3 * i + 2];
            }
            message = password(c, m, path, message);
            uniqueName(c, m, path, message);
            List<Object> params = new ArrayList<>();
            StringBuilder set = new StringBuilder();
            for (Map.Entry<FieldDescriptor, Object> e : message.getAllFields().entrySet())
            {
                FieldDescriptor f = e.getKey();
                // the resource's own key may change (an email address...); its ancestors' keys may not
                if (isColumn(f) && (!m.keys.contains(f.getName()) || m.keys.indexOf(f.getName()) == m.keys.size() - 1))
                {
                    set.append(set.length() == 0 ? "" : ", ").append(q(f.getName())).append(" = ?");
                    params.add(jdbc(e.getValue()));
                }
            }
            String where = where(c, uri, m, params);
            FieldDescriptor own = message.getDescriptorForType().findFieldByName(m.keys.get(m.keys.size() - 1));
            if (own != null && isColumn(own) && message.hasField(own) && !children(c, m.table).isEmpty())
            {
                // a new own key moves the rows under the resource along with it
                List<String> keys = new ArrayList<>(new LinkedHashSet<>(m.keys));
                List<Object> kp = new ArrayList<>();
                String kw = where(c, uri, m, kp);
                Object value = String.valueOf(jdbc(message.getField(own)));
                for (Map<String, Object> row : rows(c, "SELECT t." + String.join(", t.", keys.stream().map(Store::q).toList()) + " FROM " + q(m.table) + " t WHERE " + kw, kp))
                {
                    if (!value.equals(row.get(own.getName().toUpperCase())))
                    {
                        renameUnder(c, keys, row, m.table, own.getName(), value);
                    }
                }
            }
            FieldDescriptor vf = message.getDescriptorForType().findFieldByName("is_verified");
            List<Object> vp = new ArrayList<>();
            List<Map<String, Object>> verified = !"USERMOBILE".equals(m.table) || !Boolean.TRUE.equals(message.getField(vf)) || "true".equals(String.valueOf(uri.getAttribute("skip_count"))) ? List.of()
                    : rows(c, "SELECT t.\"COUNTRY_CODE\", t.\"MOBILE\" FROM \"USERMOBILE\" t WHERE " + where(c, uri, m, vp) + " AND t.\"IS_VERIFIED\" IS NOT TRUE", vp);
            int n = set.length() == 0 ? (int) count(uri) : update(c, "UPDATE " + q(m.table) + " t SET " + set + " WHERE " + where, params);
            mobileCount(verified, 1);
            if (n == 0)
            {
                throw new ResourceException(ResourceErrorCode.Z102, "no such resource: " + uri);
            }
        }
        catch (SQLException e)
        {
            throw new ResourceException(ResourceErrorCode.Z101, e);
        }
    }

    static synchronized <U extends URI<U, M>, M extends Message> U postOnPut(URI<U, M> uri, M message) throws ResourceException
    {
        try
        {
            Connection c = connection();
            Meta m = meta(c, uri);
            String[] keys = keys(c, uri, m, message, false);
            if (keys[keys.length - 1] != null && exists(c, m, keys))
            {
                U known = uri.withKeys(keys);
                put(known, message);
                return known;
            }
            return post(uri, message);
        }
        catch (SQLException e)
        {
            throw new ResourceException(ResourceErrorCode.Z101, e);
        }
    }

    static synchronized boolean delete(URI<?, ?> uri) throws ResourceException
    {
        try
        {
            Connection c = connection();
            Meta m = meta(c, uri);
            List<Object> params = new ArrayList<>();
            String where = where(c, uri, m, params);
            if (!children(c, m.table).isEmpty())
            {
                StringBuilder cols = new StringBuilder();
                for (String k : new LinkedHashSet<>(m.keys))
                {
                    cols.append(cols.length() == 0 ? "" : ", ").append("t.").append(q(k));
                }
                for (Map<String, Object> row : rows(c, "SELECT " + cols + " FROM " + q(m.table) + " t WHERE " + where, params))
                {
                    deleteUnder(c, new ArrayList<>(new LinkedHashSet<>(m.keys)), row, m.table);
                }
            }
            List<Map<String, Object>> verified = "USERMOBILE".equals(m.table) ? rows(c, "SELECT t.\"COUNTRY_CODE\", t.\"MOBILE\" FROM \"USERMOBILE\" t WHERE " + where + " AND t.\"IS_VERIFIED\"", params) : List.of();
            int n = 0;
            if ("USERTICKET".equals(m.table) && usable(c, meta(c, "USERALLDOMAINSTOKEN")))
            {
                // a user ticket is the agent's view of one of the user's all-domains tokens: deleting it deletes that record
                Meta tm = meta(c, "USERALLDOMAINSTOKEN");
                for (Map<String, Object> row : rows(c, "SELECT t.\"ZAID\", t.\"ZUID\", t.\"TICKET\" \"TOKEN\" FROM " + from(c, m) + " t WHERE " + where, params))
                {
                    deleteUnder(c, tm.keys, row, tm.table);
                    n += update(c, "DELETE FROM \"USERALLDOMAINSTOKEN\" WHERE \"ZAID\" = ? AND \"ZUID\" = ? AND \"TOKEN\" = ?", new ArrayList<>(row.values()));
                }
            }
            n += update(c, "DELETE FROM " + q(m.table) + " t WHERE " + where, params);
            mobileCount(verified, -1);
            return n > 0;
        }
        catch (SQLException e)
        {
            throw new ResourceException(ResourceErrorCode.Z101, e);
        }
    }

    // ---- rows and messages -------------------------------------------------------------------------------------

    /** the key of every level for a write: the path's, else the message field of the key's name, else (own key only, when asked) a new id */
    private static String[] keys(Connection c, URI<?, ?> uri, Meta m, Message message, boolean newId) throws SQLException, ResourceException
    {
        String[] keys = new String[uri.path.length / 3];
        for (int i = 0; i < keys.length; i++)
        {
            String k = uri.path[3 * i + 2];
            if (k == null || k.isEmpty() || ANY.equals(k))
            {
                FieldDescriptor f = message.getDescriptorForType().findFieldByName(m.keys.get(i));
                k = f != null && isColumn(f) && message.hasField(f) ? String.valueOf(jdbc(message.getField(f))) : null;
            }
            if ((k == null || k.isEmpty()) && i == keys.length - 1 && newId)
            {
                k = String.valueOf(rows(c, "SELECT NEXT VALUE FOR RESOURCE_ID N", new ArrayList<>()).get(0).get("N"));
            }
            if ((k == null || k.isEmpty()) && i < keys.length - 1)
            {
                throw new ResourceException(ResourceErrorCode.Z102, "no key " + m.keys.get(i) + " for " + uri);
            }
            keys[i] = k;
        }
        return keys;
    }

    private static boolean exists(Connection c, Meta m, String[] keys) throws SQLException
    {
        List<Object> params = new ArrayList<>();
        return !rows(c, "SELECT 1 FROM " + q(m.table) + " t WHERE " + keyMatch(m.keys, keys, params) + " LIMIT 1", params).isEmpty();
    }

    private static void insert(Connection c, Meta m, String[] keys, Message message) throws SQLException
    {
        message = password(c, m, keys, message);
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<FieldDescriptor, Object> e : message.getAllFields().entrySet())
        {
            if (isColumn(e.getKey()))
            {
                values.put(e.getKey().getName(), jdbc(e.getValue()));
            }
        }
        for (int i = 0; i < keys.length; i++)
        {
            values.put(m.keys.get(i), keys[i]);
        }
        uniqueName(c, m, keys, message);
        if ("USERMOBILE".equals(m.table))
        {
            values.putIfAbsent("verification_code", "0"); // a new mobile has no code pending unless one is given
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String col : values.keySet())
        {
            cols.append(cols.length() == 0 ? "" : ", ").append(q(col));
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        update(c, "INSERT INTO " + q(m.table) + " (" + cols + ") VALUES (" + marks + ")", new ArrayList<>(values.values()));
        if ("USERMOBILE".equals(m.table) && Boolean.TRUE.equals(values.get("is_verified")))
        {
            mobileCount(List.of(Map.of("COUNTRY_CODE", String.valueOf(values.get("country_code")), "MOBILE", keys[keys.length - 1])), 1);
        }
        // children carried in the message's message fields go to their own tables, under this row
        for (Map.Entry<FieldDescriptor, Object> e : message.getAllFields().entrySet())
        {
            FieldDescriptor f = e.getKey();
            Meta cm = f.getJavaType() == FieldDescriptor.JavaType.MESSAGE && !"parent".equals(f.getName()) ? meta(c, f.getMessageType().getName().toUpperCase()) : null;
            if (cm == null && m.proto != null && f.getJavaType() == FieldDescriptor.JavaType.MESSAGE && f.getMessageType().getContainingType() == m.proto.getDescriptorForType())
            {
                // a child table not used yet: keyed by its field named like the table (auth_secret of AUTHSECRET), else
                // its own id field (zuid, zgid ...), else like this row until a URI of its own names its key
                List<String> ckeys = new ArrayList<>(m.keys);
                ckeys.add(m.keys.get(m.keys.size() - 1));
                boolean idFound = false;
                for (FieldDescriptor kf : f.getMessageType().getFields())
                {
                    boolean named = kf.getName().replace("_", "").equalsIgnoreCase(f.getMessageType().getName());
                    if (isColumn(kf) && (named || (!idFound && kf.getName().matches("z[a-z]*id"))) && !m.keys.contains(kf.getName()))
                    {
                        ckeys.set(ckeys.size() - 1, kf.getName());
                        idFound = true;
                        if (named)
                        {
                            break;
                        }
                    }
                }
                Message proto = (f.isRepeated() ? (Message) ((List<?>) e.getValue()).get(0) : (Message) e.getValue()).getDefaultInstanceForType();
                cm = new Meta(f.getMessageType().getName().toUpperCase(), ckeys, m.table, proto);
                update(c, "MERGE INTO RESOURCE_META KEY (TBL) VALUES (?, ?, ?, ?)", Arrays.asList(cm.table, String.join(",", ckeys), m.table, proto.getClass().getName()));
                METAS.put(cm.table, cm);
            }
            if (cm == null || cm.keys.size() != keys.length + 1 || !cm.keys.subList(0, keys.length).equals(m.keys))
            {
                continue;
            }
            ensure(c, cm);
            for (Object child : f.isRepeated() ? (List<?>) e.getValue() : List.of(e.getValue()))
            {
                Message cmsg = (Message) child;
                FieldDescriptor kf = cmsg.getDescriptorForType().findFieldByName(cm.keys.get(keys.length));
                String[] ckeys = Arrays.copyOf(keys, keys.length + 1);
                int same = m.keys.indexOf(cm.keys.get(keys.length)); // a single record under its parent shares the parent's key
                ckeys[keys.length] = same >= 0 ? keys[same] : kf != null && isColumn(kf) && cmsg.hasField(kf) && !"".equals(cmsg.getField(kf)) ? String.valueOf(jdbc(cmsg.getField(kf)))
                        : String.valueOf(rows(c, "SELECT NEXT VALUE FOR RESOURCE_ID N", new ArrayList<>()).get(0).get("N"));
                insert(c, cm, ckeys, cmsg);
            }
        }
    }

    /**
     * What the server does when a user's PASSWORD is written: stamps its modified_time, and keeps the password it
     * replaces (with the time that one was set) as the user's PASSWORDHISTORY entry.
     */
    private static Message password(Connection c, Meta m, String[] keys, Message message) throws SQLException
    {
        FieldDescriptor pf = message.getDescriptorForType().findFieldByName("password");
        FieldDescriptor tf = message.getDescriptorForType().findFieldByName("modified_time");
        if (!"PASSWORD".equals(m.table) || m.proto == null || pf == null || tf == null || !message.hasField(pf) || keys.length < 2 || keys[1] == null || ANY.equals(keys[1]))
        {
            return message;
        }
        long now = System.currentTimeMillis();
        List<Object> params = new ArrayList<>();
        List<Map<String, Object>> old = rows(c, "SELECT t.\"PASSWORD\" P, t.\"MODIFIED_TIME\" T FROM \"PASSWORD\" t WHERE " + keyMatch(m.keys, keys, params), params);
        Message history = old.isEmpty() || old.get(0).get("P") == null ? null : defaultInstance(m.proto.getClass().getEnclosingClass().getName() + "$PasswordHistory");
        if (history != null)
        {
            Meta hm = meta(c, "PASSWORDHISTORY");
            if (hm == null)
            {
                hm = new Meta("PASSWORDHISTORY", Arrays.asList(m.keys.get(0), m.keys.get(1), "modified_time"), m.parent, history);
                update(c, "MERGE INTO RESOURCE_META KEY (TBL) VALUES (?, ?, ?, ?)", Arrays.asList(hm.table, String.join(",", hm.keys), hm.parent, history.getClass().getName()));
                METAS.put(hm.table, hm);
            }
            ensure(c, hm);
            Object time = old.get(0).get("T");
            update(c, "INSERT INTO \"PASSWORDHISTORY\" (" + q(hm.keys.get(0)) + ", " + q(hm.keys.get(1)) + ", \"MODIFIED_TIME\", \"PASSWORD\", \"SALT\") VALUES (?, ?, ?, ?, ?)",
                    Arrays.asList(keys[0], keys[1], String.valueOf(time != null ? ((Number) time).longValue() : now - 1), old.get(0).get("P"), ""));
        }
        return message.hasField(tf) ? message : message.toBuilder().setField(tf, now).build();
    }

    /**
     * The unique key of GROUP besides its path: a group name is refused, as a "Duplicate", when another group of the
     * account has it (another group of the same creator, in the personal group space).
     */
    private static void uniqueName(Connection c, Meta m, String[] keys, Message message) throws SQLException
    {
        FieldDescriptor nf = message.getDescriptorForType().findFieldByName("group_name");
        if (!"GROUP".equals(m.table) || nf == null || !message.hasField(nf) || keys.length != 2 || keys[0] == null || ANY.equals(keys[0]))
        {
            return;
        }
        FieldDescriptor cf = message.getDescriptorForType().findFieldByName("created_by");
        List<Object> params = new ArrayList<>(Arrays.asList(keys[0], message.getField(nf), keys[1], com.zoho.accounts.AccountsConstants.PERSONAL_GROUP_SPACE));
        String creator = "?";
        if (message.hasField(cf))
        {
            params.add(message.getField(cf));
        }
        else
        {
            creator = "(SELECT g.\"CREATED_BY\" FROM \"GROUP\" g WHERE g.\"ZAID\" = ? AND g.\"ZGID\" = ?)";
            params.addAll(Arrays.asList(keys[0], keys[1]));
        }
        if (!rows(c, "SELECT 1 FROM \"GROUP\" t WHERE t.\"ZAID\" = ? AND t.\"GROUP_NAME\" = ? AND t.\"ZGID\" IS DISTINCT FROM ? AND (t.\"ZAID\" <> ? OR t.\"CREATED_BY\" = "
                + creator + ") LIMIT 1", params).isEmpty())
        {
            throw new SQLException("Duplicate entry '" + message.getField(nf) + "' for key group_name of " + keys[0]);
        }
    }

    /**
     * What the server keeps of verified mobile numbers: MOBILECOUNT of a number (ISD code-number) counts the users that
     * verified it (a write with attribute skip_count "true" aside), and is lowered when a verified mobile is deleted.
     */
    private static void mobileCount(List<Map<String, Object>> mobiles, int step) throws SQLException
    {
        for (Map<String, Object> mobile : mobiles)
        {
            String number = com.adventnet.iam.UserPhone.formatToIAMMobile(String.valueOf(com.zoho.accounts.phone.SMSUtil.getISDCode((String) mobile.get("COUNTRY_CODE"))), (String) mobile.get("MOBILE"));
            try
            {
                com.zoho.accounts.SystemResource.MobileCountURI uri = com.zoho.accounts.SystemResource.getMobileCountURI(number);
                com.zoho.accounts.SystemResourceProto.MobileCount mc = uri.GET();
                uri.POSTONPUT(com.zoho.accounts.SystemResourceProto.MobileCount.newBuilder().setCount(Math.max(0, (mc == null ? 0 : mc.getCount()) + step)).build());
            }
            catch (ResourceException e)
            {
                throw new SQLException(e);
            }
        }
    }

    /** deletes the rows of every table under `table` whose keys are the row's */
    private static void deleteUnder(Connection c, List<String> keys, Map<String, Object> row, String table) throws SQLException
    {
        for (String child : children(c, table))
        {
            deleteUnder(c, keys, row, child);
            if (usable(c, meta(c, child)))
            {
                List<Object> params = new ArrayList<>();
                StringBuilder where = new StringBuilder("TRUE");
                for (String k : keys)
                {
                    where.append(" AND ").append(q(k)).append(" = ?");
                    params.add(row.get(k.toUpperCase()));
                }
                update(c, "DELETE FROM " + q(child) + " WHERE " + where, params);
            }
        }
    }

    /** sets the key column to the value in the rows of every table under `table` whose keys are the row's */
    private static void renameUnder(Connection c, List<String> keys, Map<String, Object> row, String table, String column, Object value) throws SQLException
    {
        for (String child : children(c, table))
        {
            renameUnder(c, keys, row, child, column, value);
            if (usable(c, meta(c, child)))
            {
                List<Object> params = new ArrayList<>(List.of(value));
                StringBuilder where = new StringBuilder("TRUE");
                for (String k : keys)
                {
                    where.append(" AND ").append(q(k)).append(" = ?");
                    params.add(row.get(k.toUpperCase()));
                }
                update(c, "UPDATE " + q(child) + " SET " + q(column) + " = ? WHERE " + where, params);
            }
        }
    }

    /** a builder of the row's message: its columns, and `parent` filled with the keys of the enclosing resources */
    private static Message.Builder toBuilder(Meta m, Message.Builder b, Map<String, Object> row)
    {
        for (FieldDescriptor f : b.getDescriptorForType().getFields())
        {
            Object v = isColumn(f) ? row.get(f.getName().toUpperCase()) : null;
            if (v != null)
            {
                b.setField(f, value(f, v));
            }
        }
        fillParent(b, row, m.keys, m.keys.size() - 1);
        return b;
    }

    /** fills `parent` of a message at the given level with the keys of the levels above it, and so on up */
    private static void fillParent(Message.Builder b, Map<String, Object> row, List<String> keys, int level)
    {
        FieldDescriptor pf = b.getDescriptorForType().findFieldByName("parent");
        if (pf == null || pf.isRepeated() || pf.getJavaType() != FieldDescriptor.JavaType.MESSAGE || level < 1)
        {
            return;
        }
        Message.Builder pb = b.newBuilderForField(pf);
        for (String k : keys.subList(0, level))
        {
            FieldDescriptor f = pb.getDescriptorForType().findFieldByName(k);
            Object v = row.get(k.toUpperCase());
            if (f != null && isColumn(f) && v != null)
            {
                pb.setField(f, value(f, v));
            }
        }
        fillParent(pb, row, keys, level - 1);
        b.setField(pf, pb.build());
    }

    private static void addChildren(Connection c, Meta m, Message.Builder b, Map<String, Object> row, String table, Criteria criteria) throws SQLException
    {
        FieldDescriptor f = null;
        for (FieldDescriptor g : b.getDescriptorForType().getFields())
        {
            if (g.getJavaType() == FieldDescriptor.JavaType.MESSAGE && !"parent".equals(g.getName())
                    && (g.getMessageType().getName().equalsIgnoreCase(table) || g.getName().replace("_", "").equalsIgnoreCase(table)))
            {
                f = g;
            }
        }
        Meta cm = meta(c, table.toUpperCase());
        if (cm == null && f != null && exists(c, table.toUpperCase()))
        {
            // a table only seeded so far: its rows carry this row's keys
            List<String> keys = new ArrayList<>(m.keys);
            keys.add("");
            cm = new Meta(table.toUpperCase(), keys, m.table, null);
        }
        if (cm == null && f != null && LOOKUPS.containsKey(table.toUpperCase()))
        {
            // a lookup table not used yet: keyed below this row by the last of its columns
            String[] cols = LOOKUPS.get(table.toUpperCase())[0].split(", ");
            List<String> keys = new ArrayList<>(m.keys);
            keys.add(cols[cols.length - 1].toLowerCase());
            cm = new Meta(table.toUpperCase(), keys, m.table, b.newBuilderForField(f).getDefaultInstanceForType());
        }
        if (f == null || !usable(c, cm))
        {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT t.* FROM ").append(from(c, cm)).append(" t WHERE TRUE");
        for (String k : new LinkedHashSet<>(m.keys))
        {
            sql.append(" AND t.").append(q(k)).append(" = ?");
            params.add(row.get(k.toUpperCase()));
        }
        if (criteria != null)
        {
            sql.append(" AND ").append(condition(c, cm, criteria, params));
        }
        for (Map<String, Object> crow : rows(c, sql.append(LOOKUPS.containsKey(cm.table) ? " ORDER BY 2" : " ORDER BY t._ROWID_").toString(), params))
        {
            Message child = toBuilder(cm, b.newBuilderForField(f), crow).build();
            if (f.isRepeated())
            {
                b.addRepeatedField(f, child);
            }
            else if (!b.hasField(f))
            {
                b.setField(f, child);
            }
        }
    }

    // ---- SQL ---------------------------------------------------------------------------------------------------

    /** what a read selects from: the TABLE, and for a lookup table the rows of its source table too */
    private static String from(Connection c, Meta m) throws SQLException
    {
        String[] lookup = LOOKUPS.get(m.table);
        if (lookup == null || !usable(c, meta(c, lookup[1])))
        {
            return q(m.table);
        }
        String rows = "SELECT " + lookup[0] + " FROM " + q(m.table) + " UNION SELECT " + lookup[2] + " FROM " + q(lookup[1]) + (lookup.length > 3 ? " WHERE " + lookup[3] : "");
        if ("DOMAINVSAUTHSECRET".equals(m.table))
        {
            // an enterprise domain is listed while its account is enabled and holds a Domain row of its name, as
            // deleting one disables the account and deletes that row
            rows = !usable(c, meta(c, "DOMAIN")) ? rows + " LIMIT 0" : "SELECT u.* FROM (" + rows + ") u WHERE EXISTS (SELECT 1 FROM \"DOMAIN\" d JOIN \"ACCOUNT\" a"
                    + " ON a.\"ZAID\" = d.\"ZAID\" WHERE d.\"ZAID\" = u.\"ZAID\" AND d.\"DOMAIN\" = u.\"ACCOUNT_NAME\" AND a.\"IS_ENABLED\")";
        }
        return "(" + rows + ")";
    }

    /** the condition of a URI on its table (alias t): the keys of its path and the criteria of its query */
    private static String where(Connection c, URI<?, ?> uri, Meta m, List<Object> params) throws SQLException
    {
        String[] keys = new String[uri.path.length / 3];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = uri.path[3 * i + 2];
        }
        String where = keyMatch(m.keys, keys, params);
        QueryString<?> q = uri.query();
        return q != null && q.criteria != null ? where + " AND " + condition(c, m, q.criteria, params) : where;
    }

    private static String keyMatch(List<String> columns, String[] keys, List<Object> params)
    {
        StringBuilder sb = new StringBuilder("TRUE");
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] != null && !keys[i].isEmpty() && !ANY.equals(keys[i]))
            {
                sb.append(" AND t.").append(q(columns.get(i))).append(" = ?");
                params.add(keys[i]);
            }
        }
        return sb.toString();
    }

    private static String condition(Connection c, Meta m, Criteria cr, List<Object> params) throws SQLException
    {
        if (cr.column == null)
        {
            return "(" + condition(c, m, cr.left, params) + (cr.isAnd ? " AND " : " OR ") + condition(c, m, cr.right, params) + ")";
        }
        String table = cr.column.table();
        if (table == null || table.equalsIgnoreCase(m.table))
        {
            return compare("t", m, cr, params);
        }
        // a column of another table of the same tree: some row of it under (or above) this row matches
        Meta om = meta(c, table.toUpperCase());
        if (!usable(c, om))
        {
            return "FALSE";
        }
        StringBuilder sb = new StringBuilder("EXISTS (SELECT 1 FROM ").append(q(om.table)).append(" o WHERE ");
        for (String k : new LinkedHashSet<>(om.keys))
        {
            if (m.keys.contains(k))
            {
                sb.append("o.").append(q(k)).append(" = t.").append(q(k)).append(" AND ");
            }
        }
        return sb.append(compare("o", om, cr, params)).append(")").toString();
    }

    private static String compare(String alias, Meta m, Criteria cr, List<Object> params)
    {
        String col = alias + "." + q(cr.column.column());
        List<Object> values = new ArrayList<>();
        flatten(cr.values, values);
        Object v = values.isEmpty() ? null : values.get(0);
        boolean text = m.isText(cr.column.column());
        switch (cr.comparator)
        {
            case IN:
                if (values.isEmpty())
                {
                    return "FALSE";
                }
                for (Object o : values)
                {
                    params.add(text && o != null ? String.valueOf(jdbc(o)) : jdbc(o));
                }
                return col + " IN (" + "?, ".repeat(values.size() - 1) + "?)";
            case NOT_EQUALS:
                if (v == null)
                {
                    return col + " IS NOT NULL";
                }
                params.add(text ? String.valueOf(jdbc(v)) : jdbc(v));
                return "(" + col + " <> ? OR " + col + " IS NULL)";
            case LESS_EQUALS:
                params.add(jdbc(v));
                return col + " <= ?";
            default:
                if (v == null)
                {
                    return col + " IS NULL";
                }
                params.add(text ? String.valueOf(jdbc(v)) : jdbc(v));
                return col + " = ?";
        }
    }

    private static void flatten(Object value, List<Object> out)
    {
        if (value instanceof Collection)
        {
            for (Object o : (Collection<?>) value)
            {
                flatten(o, out);
            }
        }
        else if (value != null && value.getClass().isArray() && !(value instanceof byte[]))
        {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
            {
                flatten(java.lang.reflect.Array.get(value, i), out);
            }
        }
        else
        {
            out.add(value);
        }
    }

    private static List<Map<String, Object>> rows(Connection c, String sql, List<Object> params) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.size(); i++)
            {
                ps.setObject(i + 1, params.get(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery())
            {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next())
                {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                    {
                        row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    private static int update(Connection c, String sql, List<Object> params) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.size(); i++)
            {
                ps.setObject(i + 1, params.get(i));
            }
            return ps.executeUpdate();
        }
    }

    static String q(String identifier)
    {
        return "\"" + identifier.toUpperCase() + "\"";
    }

    // ---- values ------------------------------------------------------------------------------------------------

    /** a scalar, non-repeated field: a column of its message's table */
    private static boolean isColumn(FieldDescriptor f)
    {
        return !f.isRepeated() && f.getJavaType() != FieldDescriptor.JavaType.MESSAGE;
    }

    private static Object jdbc(Object v)
    {
        if (v instanceof EnumValueDescriptor)
        {
            return ((EnumValueDescriptor) v).getNumber();
        }
        if (v instanceof ProtocolMessageEnum)
        {
            return ((ProtocolMessageEnum) v).getNumber();
        }
        if (v instanceof ByteString)
        {
            return ((ByteString) v).toByteArray();
        }
        return v instanceof Enum ? v.toString() : v;
    }

    /** a column value as the field's type */
    private static Object value(FieldDescriptor f, Object v)
    {
        String s = v instanceof byte[] ? null : String.valueOf(v);
        switch (f.getJavaType())
        {
            case INT:
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s.trim());
            case LONG:
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s.trim());
            case FLOAT:
                return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(s.trim());
            case DOUBLE:
                return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s.trim());
            case BOOLEAN:
                return v instanceof Boolean ? v : "true".equalsIgnoreCase(s) || "1".equals(s);
            case BYTE_STRING:
                return v instanceof byte[] ? ByteString.copyFrom((byte[]) v) : ByteString.copyFromUtf8(s);
            case ENUM:
                EnumValueDescriptor e = v instanceof Number ? f.getEnumType().findValueByNumber(((Number) v).intValue()) : f.getEnumType().findValueByName(s);
                return e != null ? e : f.getEnumType().getValues().get(0);
            default:
                return s;
        }
    }

    private static String sqlType(FieldDescriptor f)
    {
        switch (f.getJavaType())
        {
            case INT:
            case LONG:
            case ENUM:
                return "BIGINT";
            case FLOAT:
            case DOUBLE:
                return "DOUBLE PRECISION";
            case BOOLEAN:
                return "BOOLEAN";
            case BYTE_STRING:
                return "VARBINARY";
            default:
                return "VARCHAR";
        }
    }

    // ---- tables and their metadata -----------------------------------------------------------------------------

    private static Connection connection() throws SQLException
    {
        String url = AccountsService.Space.IAMDB.getJdbcUrl();
        Connection c = CONNECTIONS.get(url);
        if (c == null || c.isClosed())
        {
            c = DriverManager.getConnection(url);
            // text compares ignoring case, as the resource server's database does (an email address in any case finds its user)
            update(c, "SET IGNORECASE TRUE", List.of());
            update(c, "CREATE TABLE IF NOT EXISTS RESOURCE_META (TBL VARCHAR PRIMARY KEY, KEYS VARCHAR, PARENT VARCHAR, MESSAGE VARCHAR)", List.of());
            update(c, "CREATE SEQUENCE IF NOT EXISTS RESOURCE_ID START WITH 1000001", List.of());
            CONNECTIONS.put(url, c);
            METAS.clear();
            READY.clear();
        }
        return c;
    }

    /** registers every level of the URI's path and makes its own table */
    private static Meta meta(Connection c, URI<?, ?> uri) throws SQLException
    {
        int n = uri.path.length / 3;
        if (n == 0)
        {
            throw new SQLException("empty path");
        }
        Message[] protos = new Message[n];
        protos[n - 1] = uri.defaultInstance;
        for (int i = n - 2; i >= 0; i--)
        {
            Class<?> outer = protos[i + 1] == null ? null : protos[i + 1].getClass().getEnclosingClass();
            protos[i] = outer != null && Message.class.isAssignableFrom(outer) && outer.getSimpleName().equalsIgnoreCase(uri.path[3 * i]) ? defaultInstance(outer.getName()) : null;
        }
        Meta m = null;
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < n; i++)
        {
            String table = uri.path[3 * i].toUpperCase();
            keys.add(uri.path[3 * i + 1].toLowerCase());
            Meta known = meta(c, table);
            if (known == null || (known.proto == null && protos[i] != null) || !known.keys.equals(keys))
            {
                known = new Meta(table, new ArrayList<>(keys), m == null ? null : m.table, protos[i] != null ? protos[i] : known == null ? null : known.proto);
                update(c, "MERGE INTO RESOURCE_META KEY (TBL) VALUES (?, ?, ?, ?)", Arrays.asList(table, String.join(",", keys), known.parent, known.proto == null ? null : known.proto.getClass().getName()));
                METAS.put(table, known);
                READY.remove(table);
            }
            m = known;
        }
        ensure(c, m);
        return m;
    }

    /** what the store knows of a TABLE, or null */
    private static Meta meta(Connection c, String table) throws SQLException
    {
        Meta m = METAS.get(table);
        if (m == null)
        {
            List<Map<String, Object>> rows = rows(c, "SELECT * FROM RESOURCE_META WHERE TBL = ?", List.of(table));
            if (rows.isEmpty())
            {
                return null;
            }
            Map<String, Object> r = rows.get(0);
            m = new Meta(table, Arrays.asList(((String) r.get("KEYS")).split(",")), (String) r.get("PARENT"), defaultInstance((String) r.get("MESSAGE")));
            METAS.put(table, m);
        }
        return m;
    }

    private static Message defaultInstance(String className)
    {
        try
        {
            return className == null ? null : (Message) Class.forName(className).getMethod("getDefaultInstance").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            LOGGER.log(Level.WARNING, "no message class " + className, e);
            return null;
        }
    }

    private static List<String> children(Connection c, String table) throws SQLException
    {
        List<String> children = new ArrayList<>();
        for (Map<String, Object> r : rows(c, "SELECT TBL FROM RESOURCE_META WHERE PARENT = ?", List.of(table)))
        {
            children.add((String) r.get("TBL"));
        }
        return children;
    }

    private static boolean exists(Connection c, String table) throws SQLException
    {
        return READY.contains(table) || !rows(c, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?", List.of(table)).isEmpty();
    }

    /** whether the TABLE is known and has a table */
    private static boolean usable(Connection c, Meta m) throws SQLException
    {
        if (m != null && m.proto != null)
        {
            ensure(c, m);
        }
        return m != null && exists(c, m.table);
    }

    /** creates the table of a TABLE, or adds the columns it lacks: its keys, and a column per scalar field */
    private static void ensure(Connection c, Meta m) throws SQLException
    {
        if (READY.contains(m.table))
        {
            return;
        }
        Map<String, String> columns = new LinkedHashMap<>();
        for (String k : m.keys)
        {
            columns.put(k, "VARCHAR");
        }
        if (m.proto != null)
        {
            for (FieldDescriptor f : m.proto.getDescriptorForType().getFields())
            {
                if (isColumn(f))
                {
                    columns.putIfAbsent(f.getName(), sqlType(f));
                }
            }
        }
        update(c, "CREATE TABLE IF NOT EXISTS " + q(m.table) + " (" + q(m.keys.get(0)) + " VARCHAR)", List.of());
        for (Map.Entry<String, String> col : columns.entrySet())
        {
            update(c, "ALTER TABLE " + q(m.table) + " ADD COLUMN IF NOT EXISTS " + q(col.getKey()) + " " + col.getValue(), List.of());
        }
        if (m.proto != null)
        {
            READY.add(m.table);
        }
    }
}
