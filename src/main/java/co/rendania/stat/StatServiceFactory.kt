/*
 * Holds one process-wide IStatService; get returns null until set is called.
 */
package co.rendania.stat

class StatServiceFactory {
    companion object {
        private var statService: IStatService? = null

        fun get() = statService

        fun set(statService: IStatService) {
            this.statService = statService
        }
    }
}
