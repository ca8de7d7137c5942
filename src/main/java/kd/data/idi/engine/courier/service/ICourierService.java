package kd.data.idi.engine.courier.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物流轨迹查询服务
 */
public interface ICourierService {

    /**
     * Queries the route of each tracking number.
     *
     * @param params one per tracking number
     * @return one {@code idi_logistics_info} object per param (an error object when the query failed),
     *         or null for no params
     */
    List<DynamicObject> query(List<CourierParam> params);
}
