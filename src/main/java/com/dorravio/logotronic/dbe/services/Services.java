/*
 * Service locator with one static instance holding an ordered list of service objects. Typed
 * getters scan that list and return the first entry whose class fits the requested type. After the
 * instance is built, a static initializer calls postConstruct on each default service that
 * implements IPostConstruct. _reset rebuilds the default list, and _setService swaps in another
 * object for a type.
 */
package com.dorravio.logotronic.dbe.services;

import com.dorravio.logotronic.dbe.DBExporter;
import com.dorravio.logotronic.dbe.service.dao.DatabaseDao;
import com.dorravio.logotronic.dbe.service.dao.IDatabaseDao;

import java.util.ArrayList;
import java.util.List;

/**
 * implements a service locator
 */
public class Services
{
	/**
	 * This initializer comes before the static block in the source, so get() inside that block
	 * already returns the built instance.
	 */
	private static final Services _singleton = new Services(); // the ONLY instance

	private List<Object> services;

	/**
	 * private: singleton
	 */
	private Services() { // can throw
		_reset(); // establish the default service
	}

	static {
		// initialize all services
		for (Object service : get().services) {
			if (service instanceof IPostConstruct) {
				((IPostConstruct)service).postConstruct();
			}
		}
	}

	public static Services get() {
		return _singleton;
	}

	// ===========================================================================

	public void _reset() {
		// establish the default services in the right order
		services = new ArrayList<>();
		services.add(new ConfigService());
		services.add(new ConnectionFactory());
		services.add(new DatabaseDao());
		services.add(new DBExporter());
	}

	/**
	 * Linear scan in list order that returns the first assignable entry, or null when none fits.
	 */
	private <T> T findByType(Class<T> cls) {
		for (Object service : services) {
			if (cls.isAssignableFrom(service.getClass())) {
				return cls.cast(service);
			}
		}
		return null;
	}

	/**
	 * Replaces every entry assignable to cls. If none fits, nothing is added. The replacement does
	 * not get a postConstruct call here.
	 */
	public void _setService(Class<?> cls, Object service) {
		final List<Object> list = new ArrayList<>(this.services);
		for (int i = 0; i < list.size(); i++) {
			if (cls.isAssignableFrom(list.get(i).getClass())) {
				this.services.set(i, service);
			}
		}
	}

	// ===========================================================================

	public IConfigService getConfigService() {
		return findByType(IConfigService.class);
	}

	// ---------------------------------------------------------------------------

	public IConnectionFactory getConnectionFactory() {
		return findByType(IConnectionFactory.class);
	}

	// ---------------------------------------------------------------------------

	public IDatabaseDao getDatabaseDao() {
		return findByType(IDatabaseDao.class);
	}

	// ---------------------------------------------------------------------------

	public DBExporter getDBExporter() {
		return findByType(DBExporter.class);
	}

	// ===========================================================================

	public interface IPostConstruct
	{
		public void postConstruct();
	}
}
