// Stand-in for the accounts-and-exchange service: starts it on 127.0.0.1 at the port given (default 8090).
package standin

fun main(args: Array<String>) {
    val service = ServiceStandIn(args.firstOrNull()?.toInt() ?: 8090).start()
    println("service url: ${service.url}")
    println("service key id: ${service.serviceKey.id}")
    Thread.currentThread().join()
}
