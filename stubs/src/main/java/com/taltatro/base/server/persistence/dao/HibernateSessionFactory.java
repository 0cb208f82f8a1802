// Stand-in for the workflow server's session factory: one open Hibernate session over an H2 database in
// memory, the schema (plm-schema.sql) run when the database is made.
package com.taltatro.base.server.persistence.dao;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.h2.tools.RunScript;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class HibernateSessionFactory {
	private static Session session;

	public static synchronized Session getSession() {
		if (session == null) {
			session = new Configuration()
					.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
					.setProperty("hibernate.connection.url", "jdbc:h2:mem:plm;DB_CLOSE_DELAY=-1")
					.setProperty("hibernate.connection.autocommit", "true")
					.setProperty("hibernate.allow_update_outside_transaction", "true")
					.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
					.buildSessionFactory().openSession();
			session.doWork(connection -> RunScript.execute(connection, new InputStreamReader(
					HibernateSessionFactory.class.getResourceAsStream("/plm-schema.sql"), StandardCharsets.UTF_8)));
		}
		return session;
	}
}
