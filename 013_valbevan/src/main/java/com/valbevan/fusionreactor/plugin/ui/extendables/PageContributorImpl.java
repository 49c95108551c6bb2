package com.valbevan.fusionreactor.plugin.ui.extendables;

public class PageContributorImpl {
}
