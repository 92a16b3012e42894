/*
 * MyBatis statements for orders. A product row is read into an AppOrder template, stored as an
 * order, and later marked paid by order id.
 */
package com.weltatro.system.mapper;

import com.weltatro.system.domain.AppOrder;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 移动端订单 数据层
 */
@Mapper
public interface AppOrderMapper {

    /**
     * Only product_id, title and price are selected, so orderId, uid and paid are left unset for
     * the caller to fill in.
     */
    @Select("select id as product_id, title, price from app_product where id = #{productId}")
    AppOrder selectProduct(Long productId);

    @Insert("insert into app_order (order_id, uid, product_id, title, price, paid)"
            + " values (#{orderId}, #{uid}, #{productId}, #{title}, #{price}, #{paid})")
    int insertOrder(AppOrder appOrder);

    /**
     * Gives null when no order has this id.
     */
    @Select("select * from app_order where order_id = #{orderId}")
    AppOrder selectOrder(String orderId);

    /**
     * Returns the affected row count, so 0 means the order id is unknown; an already-paid order
     * matches too, and its trade number and type are overwritten.
     */
    @Update("update app_order set trade_no = #{tradeNo}, pay_type = #{payType}, paid = true where order_id = #{orderId}")
    int updatePaid(String orderId, String tradeNo, String payType);
}
