package com.lanmemex.uass.shared

typealias AccountId = Long
