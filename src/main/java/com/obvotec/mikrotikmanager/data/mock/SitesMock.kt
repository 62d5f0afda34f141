/*
 * Provides fixed sample customer accounts with their sites, plus a team roster, as lists built
 * once when the object is first used.
 */
package com.obvotec.mikrotikmanager.data.mock

object SitesMock {
    /**
     * Health text, healthy flag and router count are typed by hand, not derived from the sites;
     * for example, Café Nasim's single false site matches "1 down", and Pars Clinic's three named
     * sites plus "+2" make its 5 routers.
     */
    val customers = listOf(
        SiteCustomer(
            "Homebase (own)", "All healthy", true, 4, 61, "Business",
            listOf(
                CustomerSite("Office-HQ", true),
                CustomerSite("Branch-North", true),
                CustomerSite("Warehouse", true),
                CustomerSite("Home-Lab", true),
            ),
        ),
        SiteCustomer(
            "Café Nasim", "1 down", false, 3, 140, "Pro",
            listOf(
                CustomerSite("Valiasr", true),
                CustomerSite("Saadat-Abad", false),
                CustomerSite("Kish", true),
            ),
        ),
        SiteCustomer("Pars Clinic", "All healthy", true, 5, 0, "Pro",
            listOf(
                CustomerSite("Main building", true),
                CustomerSite("Lab", true),
                CustomerSite("Parking", true),
                CustomerSite("+2", true),
            )),
    )

    /**
     * Scope is free text; only the role is typed.
     */
    val team = listOf(
        TeamMember("B", "Bahman", "All customers", TeamRole.Owner),
        TeamMember("A", "Arash T.", "Café Nasim, Pars Clinic", TeamRole.Operator),
        TeamMember("M", "Mina S.", "Pars Clinic · read only", TeamRole.Viewer),
    )
}
