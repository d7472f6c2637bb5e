package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metrics.GetGlobalMetricsRequest;
import com.privavik.pulse.common.delivery.ws.metrics.GetGlobalMetricsResponse;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Answers get/global/metrics with the server's metrics, counted from its metric tables: one
 * bucket per entity type with an entity per METRIC_ENT row (its reference as id), whose values are
 * the counts of the ticks (METRIC_TICK through TICK_ENT) of each type: the count of the last month
 * under the type, the count of all time under its all-time type, each with its first and last
 * tick; and the bucket SYSTEM_WIDE with the entity "system", counted from every tick. Without the
 * database, only the empty "system" entity.
 */
class GetGlobalMetricsHandler implements IWebServiceHandler<GetGlobalMetricsRequest> {

	static final String SYSTEM = "system"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(GetGlobalMetricsRequest request, Map<String, byte[]> streams) throws Exception {
		GlobalMetrics metrics = new GlobalMetrics();
		metrics.setTimestamp(System.currentTimeMillis());
		GlobalMetricsEntity system = entity(metrics, GlobalMetricsEntityType.SYSTEM_WIDE, SYSTEM);
		if (!EventsService.getInstance().isDisableDatabaseAccess()) {
			long monthAgo = metrics.getTimestamp() - PersistentCorrelationResolution.MONTH.getMsBackInTime();
			String counts = "SUM(CASE WHEN t.TICKED_AT >= ? THEN t.COUNT ELSE 0 END), SUM(t.COUNT), MIN(t.TICKED_AT), MAX(t.TICKED_AT)"; //$NON-NLS-1$
			EntityManager em = EntityManagerServices.getInstance().createEntityManager();
			try {
				List<?> rows = em.createNativeQuery("SELECT e.ENTITY_TYPE, e.ENTITY_REF, t.TYPE, " + counts //$NON-NLS-1$
						+ " FROM METRIC_TICK t, TICK_ENT te, METRIC_ENT e WHERE te.METRIC_TICK_ID = t.ID AND te.METRIC_ENT_ID = e.ID" //$NON-NLS-1$
						+ " GROUP BY e.ENTITY_TYPE, e.ENTITY_REF, t.TYPE").setParameter(1, monthAgo).getResultList(); //$NON-NLS-1$
				for (Object o : rows) {
					Object[] row = (Object[]) o;
					GlobalMetricsEntityType type = PersistentMetricEntityType.valueOf((String) row[0]).getGlobalType();
					add(entity(metrics, type, (String) row[1]), row, 2);
				}
				for (Object o : em.createNativeQuery("SELECT t.TYPE, " + counts + " FROM METRIC_TICK t GROUP BY t.TYPE").setParameter(1, monthAgo) //$NON-NLS-1$ //$NON-NLS-2$
						.getResultList())
					add(system, (Object[]) o, 0);
			} finally {
				em.close();
			}
		}
		GetGlobalMetricsResponse response = new GetGlobalMetricsResponse();
		response.setMetrics(metrics);
		return MetaAreaObjects.ok(response);
	}

	private static GlobalMetricsEntity entity(GlobalMetrics metrics, GlobalMetricsEntityType type, String id) {
		GlobalMetricsEntityBucket bucket = metrics.getBucket(type);
		if (bucket == null) {
			bucket = new GlobalMetricsEntityBucket();
			bucket.setType(type);
			metrics.getBuckets().add(bucket);
		}
		GlobalMetricsEntity entity = bucket.getMetricEntity(id);
		if (entity == null) {
			entity = new GlobalMetricsEntity();
			entity.setId(id);
			bucket.getMetricEntities().add(entity);
		}
		return entity;
	}

	/**
	 * Adds the values of a row: tick type, count of the last month, count of all time, first and
	 * last tick, from the column at.
	 */
	private static void add(GlobalMetricsEntity entity, Object[] row, int at) {
		PersistentMetricType type = PersistentMetricType.values()[((Number) row[at]).intValue()];
		add(entity, type.getGlobalType(), ((Number) row[at + 1]).intValue(), row, at);
		if (type.getGlobalTypeAllTime() != null)
			add(entity, type.getGlobalTypeAllTime(), ((Number) row[at + 2]).intValue(), row, at);
	}

	private static void add(GlobalMetricsEntity entity, GlobalMetricsEntityValueType type, int count, Object[] row, int at) {
		GlobalMetricsEntityValue value = new GlobalMetricsEntityValue();
		value.setType(type);
		value.setCount(count);
		value.setFirst(((Number) row[at + 3]).longValue());
		value.setLast(((Number) row[at + 4]).longValue());
		entity.getValues().add(value);
	}
}
