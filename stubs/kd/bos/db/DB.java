// Stand-in for the host platform: database access. Each route is an in-memory H2 database whose
// tables come from the schema that ships with the module (schema/<route>.sql); it also hands out ids.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDException;

public class DB {
    /**
     * Ids count up from 100001 within one process, shared by every route and entity.
     */
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static int execute(String route, String sql, Object[] params) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            // SQL errors surface as KDException carrying only the message text.
            throw new KDException(e.getMessage());
        }
    }

    public static List<Object[]> query(String route, String sql, Object... params) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static Connection connect(String route) throws SQLException {
        // Each call opens a new connection; with DB_CLOSE_DELAY=-1 the named in-memory database
        // lives until the JVM exits, and H2 runs the INIT script again on every connection, so no
        // data outlives the process.
        return DriverManager.getConnection("jdbc:h2:mem:" + route
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/" + route + ".sql'");
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
