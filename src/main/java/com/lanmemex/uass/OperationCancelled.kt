package com.lanmemex.uass

/**
 * Exception thrown when an operation has been cancelled.
 */
class OperationCancelled : UassError("operation has been cancelled")
