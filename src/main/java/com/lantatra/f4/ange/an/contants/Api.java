/*
 * Lists four API names as constants that carry no data of their own.
 */
package com.lantatra.f4.ange.an.contants;

/**
 * ange-api://NAME(ARG) で呼ばれるAPI。
 */
public enum Api {
	itemTransaction,
	noahOffer,
	openUrl,
	showWidget,
}
