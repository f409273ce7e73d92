package com.tordezo.coolchat.listener;

/**
 * @description 订单未结束监听 , 若未结算账目或未支付订单就提醒用户
 */
public interface OrderNotOverListener {
     // 未结算完
    void onOrderNotSettleAccounts();
    // 未支付完
    void onOrderNotPay();
}
