package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metrics.MachinesDataRequest;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Answers metrics/machines with the CSV of the machines behind an entity's metric: a header line,
 * then one row per machine (INST_MACHINE) with ticks of the request's type (METRIC_TICK) for the
 * entity (TICK_ENT, METRIC_ENT; all entities for SYSTEM_WIDE) within the request's resolution back
 * from now: client IP, external IP, host, user, time of its last tick, whether the machine's
 * licence of that licence group is revoked (LicensesServices), machine id. The console splits rows
 * at every comma, so commas in values become blanks. Without the database only the header goes.
 */
class MachinesDataHandler implements IWebServiceHandler<MachinesDataRequest> {

	static final String HEADER = "client-ip,external-ip,host,user,time,revoked,machine-id"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(MachinesDataRequest request, Map<String, byte[]> streams) throws Exception {
		StringBuilder csv = new StringBuilder(HEADER).append('\n');
		if (!EventsService.getInstance().isDisableDatabaseAccess()) {
			boolean all = request.getEntityType() == GlobalMetricsEntityType.SYSTEM_WIDE;
			EntityManager em = EntityManagerServices.getInstance().createEntityManager();
			try {
				Query q = em.createNativeQuery("SELECT m.ID, m.CLIENT_IP, m.EXTERNAL_IP, m.CLIENT_HOST, m.CLIENT_USER, MAX(t.TICKED_AT)" //$NON-NLS-1$
						+ " FROM INST_MACHINE m, METRIC_TICK t, TICK_ENT te, METRIC_ENT e" //$NON-NLS-1$
						+ " WHERE t.MACHINE_ID = m.ID AND te.METRIC_TICK_ID = t.ID AND te.METRIC_ENT_ID = e.ID AND t.TYPE = ? AND t.TICKED_AT >= ?" //$NON-NLS-1$
						+ (all ? "" : " AND e.ENTITY_REF = ? AND e.ENTITY_TYPE = ?") //$NON-NLS-1$ //$NON-NLS-2$
						+ " GROUP BY m.ID, m.CLIENT_IP, m.EXTERNAL_IP, m.CLIENT_HOST, m.CLIENT_USER ORDER BY m.ID"); //$NON-NLS-1$
				q.setParameter(1, PersistentMetricType.from(request.getType()).ordinal());
				q.setParameter(2, System.currentTimeMillis() - PersistentCorrelationResolution.from(request.getResolution()).getMsBackInTime());
				if (!all) {
					q.setParameter(3, request.getEntityID());
					q.setParameter(4, PersistentMetricEntityType.from(request.getEntityType()).name());
				}
				for (Object o : q.getResultList()) {
					Object[] row = (Object[]) o;
					int machine = ((Number) row[0]).intValue();
					boolean revoked = request.getEntityType() == GlobalMetricsEntityType.LICENSE_GROUP
							&& LicensesServices.getInstance().isLicenseRevoked(machine, request.getEntityID());
					for (int i = 1; i < 5; i++)
						csv.append(String.valueOf(row[i]).replace(',', ' ')).append(',');
					csv.append(((Number) row[5]).longValue()).append(',').append(revoked).append(',').append(machine).append('\n');
				}
			} finally {
				em.close();
			}
		}
		byte[] bytes = csv.toString().getBytes(StandardCharsets.UTF_8);
		BinaryWebServiceResponse response = new BinaryWebServiceResponse();
		response.setStream(new ByteArrayInputStream(bytes), bytes.length);
		return response;
	}
}
