package com.moengage.core.internal.model.database

import com.moengage.core.internal.repository.local.KeyValueStore
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.preference.MoESharedPreference

/**
 * The storages of one SDK instance: its preferences, its database and the key-value table in it.
 */
internal class DataAccessor(
    val preference: MoESharedPreference,
    val dbAdapter: DbAdapter,
    val keyValueStore: KeyValueStore
)
