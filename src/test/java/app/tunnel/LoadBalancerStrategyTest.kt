package app.tunnel

import com.braroro.app.data.model.LoadBalanceStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The gateway's choice of leg per strategy and the health rules it rests on (success-rate and
 * latency averages, the cooldown of an unhealthy leg). Failover and least connections are in
 * LoadBalanceRelayTest.
 */
class LoadBalancerStrategyTest {
    private val noConnections = { _: String -> 0 }

    private fun balancer(strategy: LoadBalanceStrategy) = LoadBalancer(arrayListOf("lb-a", "lb-b"), strategy)

    private fun LoadBalancer.leg(id: String) = legs[id] as VolatileCache

    private fun LoadBalancer.picks(times: Int, excluding: Set<String> = emptySet()) =
        List(times) { selectLeg(excluding, noConnections) }

    @Test
    fun weightedSharesByRateOverLatency() {
        val balancer = balancer(LoadBalanceStrategy.WEIGHTED)
        // Unmeasured legs weigh the same.
        assertEquals(mapOf("lb-a" to 0.5, "lb-b" to 0.5), balancer.computeDistribution(System.currentTimeMillis()))
        balancer.recordResult("lb-a", true, 20L)
        balancer.recordResult("lb-b", true, 1980L)
        val shares = balancer.computeDistribution(System.currentTimeMillis())
        assertEquals(0.99, shares.getValue("lb-a") as Double, 1e-9)
        assertEquals(0.01, shares.getValue("lb-b") as Double, 1e-9)
        assertTrue(balancer.picks(200).count { it == "lb-a" } >= 180)
    }

    @Test
    fun fastestTakesTheLowestLatencyAndAnUnmeasuredLegLast() {
        val balancer = balancer(LoadBalanceStrategy.FASTEST)
        balancer.recordResult("lb-b", true, 300L)
        assertEquals(listOf("lb-b", "lb-b"), balancer.picks(2))
        balancer.recordResult("lb-a", true, 40L)
        assertEquals(listOf("lb-a", "lb-a"), balancer.picks(2))
        assertEquals(mapOf("lb-a" to 1.0, "lb-b" to 0.0), balancer.computeDistribution(System.currentTimeMillis()))
    }

    @Test
    fun roundRobinAlternatesAndALegTriedAlreadyIsSkippedWithoutMovingTheTurn() {
        val balancer = balancer(LoadBalanceStrategy.ROUND_ROBIN)
        assertEquals(listOf("lb-a", "lb-b", "lb-a"), balancer.picks(3))
        assertEquals("lb-a", balancer.selectLeg(setOf("lb-b"), noConnections))
        assertEquals("lb-b", balancer.selectLeg(emptySet(), noConnections))
    }

    @Test
    fun aLegIsLeftOutFor15SecondsOnceItsSuccessRateFallsBelowFourTenths() {
        val balancer = balancer(LoadBalanceStrategy.ROUND_ROBIN)
        // Latency: the first sample as is, later ones weigh 30 %.
        balancer.recordResult("lb-a", true, 100L)
        balancer.recordResult("lb-a", true, 200L)
        assertEquals(130.0, balancer.leg("lb-a").cachedValue!!, 1e-9)

        // Success rate 1.0 → 0.8 → 0.64 → 0.512 → 0.41: still in; the fifth failure (0.328) leaves it out.
        repeat(4) { balancer.recordOutcome("lb-b", false) }
        assertEquals(0L, balancer.leg("lb-b").cachedLong)
        val before = System.currentTimeMillis()
        balancer.recordOutcome("lb-b", false)
        assertEquals(0.32768, balancer.leg("lb-b").cachedDouble, 1e-9)
        assertTrue(balancer.leg("lb-b").cachedLong in before + 15_000..System.currentTimeMillis() + 15_000)
        assertEquals(listOf("lb-a", "lb-a", "lb-a"), balancer.picks(3))
        assertEquals(mapOf("lb-a" to 1.0, "lb-b" to 0.0), balancer.computeDistribution(System.currentTimeMillis()))
        // A success does not end a cooldown that is still running.
        balancer.recordOutcome("lb-b", true)
        assertEquals("lb-a", balancer.selectLeg(emptySet(), noConnections))
        // With both legs left out, both count again.
        repeat(5) { balancer.recordOutcome("lb-a", false) }
        assertEquals(setOf("lb-a", "lb-b"), balancer.picks(4).toSet())
    }
}
