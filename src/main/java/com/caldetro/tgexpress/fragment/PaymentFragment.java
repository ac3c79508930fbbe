package com.caldetro.tgexpress.fragment;

/**
 * Payment step pushed by OrderFragment. It takes AuthorizePaymentFragment's arguments (order,
 * orderInfo, billingInfo, deliveryInfo, isTipCash, isSameAsBilling) and runs its card flow:
 * PaymentServiceTask reports back through the inherited done(String, String, int) and
 * showOrderError().
 */
public class PaymentFragment extends AuthorizePaymentFragment {
}
