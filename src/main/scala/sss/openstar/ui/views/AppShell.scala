/*
 * Turns on server push, letting background threads update open pages.
 */
package sss.openstar.ui.views

import com.vaadin.flow.component.page.{AppShellConfigurator, Push}

@Push
class AppShell extends AppShellConfigurator
