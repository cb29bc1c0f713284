package com.selvero.xyxpos.core.data.shop

/**
 * A shop user who may authorise a special share at checkout, keyed by share id in the order page
 * state. The page only passes these along, so the type carries no fields of its own yet.
 */
class ShopAuthUserEntity
