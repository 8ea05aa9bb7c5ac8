package com.navteq.RDF_Viewer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Plain stand-in of the host viewer: its database, reached over JDBC. The URL comes from the
 * system property viewer.db.url, by default an H2 file database in the working directory in
 * Oracle mode; AUTO_SERVER lets the H2 shell open it while the host runs. Auto-commit is off.
 */
public class MapDatabase
{
    public static final String DEFAULT_URL = "jdbc:h2:./viewerdb;MODE=Oracle;AUTO_SERVER=TRUE";

    private Connection m_ptrConnection;

    public MapDatabase() throws SQLException
    {
        m_ptrConnection = DriverManager.getConnection(System.getProperty("viewer.db.url", DEFAULT_URL));
        m_ptrConnection.setAutoCommit(false);
    }

    /**
     * Asks the database metadata; names are upper-cased, as H2 stores unquoted names.
     */
    public boolean tableColumnExists(String strTable, String strColumn) throws SQLException
    {
        try (ResultSet rs = m_ptrConnection.getMetaData().getColumns(null, null, strTable.toUpperCase(), strColumn.toUpperCase()))
        {
            return rs.next();
        }
    }

    public PreparedStatement prepareForAnyDB(String strSql) throws SQLException
    {
        return m_ptrConnection.prepareStatement(strSql);
    }

    public int sqlUpdate(String strSql) throws SQLException
    {
        try (Statement ptrStatement = m_ptrConnection.createStatement())
        {
            return ptrStatement.executeUpdate(strSql);
        }
    }

    public void commit() throws SQLException
    {
        m_ptrConnection.commit();
    }
}
