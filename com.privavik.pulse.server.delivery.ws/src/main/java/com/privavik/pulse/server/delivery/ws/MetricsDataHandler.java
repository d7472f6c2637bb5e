package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metrics.MetricsDataRequest;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Answers metrics/data with the CSV the console plots: a header "time" and the value types
 * INSTALL, UNINSTALL, UPGRADE, USAGE, then one row per slot of the resolution's width from the
 * request's start to its end: the slot's start and its counts. An entity's counts are its
 * correlation counts (METRIC_CORR of its METRIC_ENT row) at that resolution; the system-wide ones
 * are the counts of all ticks (METRIC_TICK). Without the database every count is 0.
 */
class MetricsDataHandler implements IWebServiceHandler<MetricsDataRequest> {

	private static final List<PersistentMetricType> COLUMNS = Arrays.asList(PersistentMetricType.INSTALL, PersistentMetricType.UNINSTALL,
			PersistentMetricType.UPGRADE, PersistentMetricType.USAGE);

	public IDeliveryWebServiceResponse handle(MetricsDataRequest request, Map<String, byte[]> streams) throws Exception {
		PersistentCorrelationResolution resolution = PersistentCorrelationResolution.from(request.getResolution());
		long width = resolution.getMsBackInTime();
		int[][] counts = new int[(int) ((request.getEnd() - request.getStart()) / width) + 1][COLUMNS.size()];
		if (!EventsService.getInstance().isDisableDatabaseAccess()) {
			EntityManager em = EntityManagerServices.getInstance().createEntityManager();
			try {
				Query q;
				if (request.getEntityType() == GlobalMetricsEntityType.SYSTEM_WIDE) {
					q = em.createNativeQuery("SELECT TICKED_AT, TYPE, COUNT FROM METRIC_TICK WHERE TICKED_AT BETWEEN ? AND ?"); //$NON-NLS-1$
				} else {
					q = em.createNativeQuery("SELECT c.CORR_AT, c.TYPE, c.COUNT FROM METRIC_CORR c, METRIC_ENT e WHERE c.CORR_AT BETWEEN ? AND ?" //$NON-NLS-1$
							+ " AND c.ENTITY_ID = e.ID AND e.ENTITY_REF = ? AND e.ENTITY_TYPE = ? AND c.RESOLUTION = ?"); //$NON-NLS-1$
					q.setParameter(3, request.getEntityID());
					q.setParameter(4, PersistentMetricEntityType.from(request.getEntityType()).name());
					q.setParameter(5, resolution.ordinal());
				}
				q.setParameter(1, request.getStart());
				q.setParameter(2, request.getEnd());
				for (Object o : q.getResultList()) {
					Object[] row = (Object[]) o;
					int column = COLUMNS.indexOf(PersistentMetricType.values()[((Number) row[1]).intValue()]);
					if (column >= 0)
						counts[(int) ((((Number) row[0]).longValue() - request.getStart()) / width)][column] += ((Number) row[2]).intValue();
				}
			} finally {
				em.close();
			}
		}
		StringBuilder csv = new StringBuilder("time"); //$NON-NLS-1$
		for (PersistentMetricType type : COLUMNS)
			csv.append(',').append(type.getGlobalType().name());
		for (int slot = 0; slot < counts.length; slot++) {
			csv.append('\n').append(request.getStart() + slot * width);
			for (int count : counts[slot])
				csv.append(',').append(count);
		}
		byte[] bytes = csv.append('\n').toString().getBytes(StandardCharsets.UTF_8);
		BinaryWebServiceResponse response = new BinaryWebServiceResponse();
		response.setStream(new ByteArrayInputStream(bytes), bytes.length);
		return response;
	}
}
