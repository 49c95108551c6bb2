package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;

/**
 * Serves the style sheet of the web interface (text/css, linked by every page as fcss?version=2).
 * It is served without login, so it carries no data of this instance.
 */
public class FCSS extends AbstractCommand {

    private static final String STYLE_SHEET =
        "body { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; color: #333333; background-color: #ffffff; margin: 8px; }\n" +
        "td, th, p, div, input, select, textarea { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; }\n" +
        "a { color: #1f4e8c; }\n" +
        "a:hover { color: #c4001a; }\n" +
        "a.nounderline { text-decoration: none; }\n" +
        "pre, .trace, .stackTrace { font-family: 'Courier New', Courier, monospace; font-size: 11px; }\n" +
        ".header { font-size: 16px; font-weight: bold; color: #1f4e8c; }\n" +
        ".headerBorder, .formBorder { background-color: #9db3cf; }\n" +
        ".content, .formContent { background-color: #ffffff; }\n" +
        ".formSection, .pageDivider, .sectionTitle, .tabTitle { font-size: 12px; font-weight: bold; color: #1f4e8c; padding: 4px 0px 2px 0px; border-bottom: 1px solid #9db3cf; margin-bottom: 4px; }\n" +
        ".sectionContent { padding: 4px 0px 8px 0px; }\n" +
        ".tabBorder { border: 1px solid #9db3cf; }\n" +
        ".largerText { font-size: 12px; font-weight: bold; }\n" +
        ".sizeSmaller, .units, .requestDate, .aboutLinkInfo, .requestHistoryNote { font-size: 10px; color: #666666; }\n" +
        ".sizeRefresh, .refreshForm, .refreshselect { font-size: 10px; }\n" +
        ".aboutText, .loginText { font-size: 11px; text-align: center; }\n" +
        ".loginFailed, .connectError, .warning { color: #da0000; font-weight: bold; }\n" +
        ".killed { color: #da0000; }\n" +
        ".notgray { color: #000000; }\n" +
        ".hilight { background-color: #fff6bf; }\n" +
        "table.tableContent, table.dataTable, table.bundleContentTable, table.jdbcTable, table.archiveStatusTable, table.warningTable { border-collapse: collapse; width: 100%; }\n" +
        ".tableHeader td, .dataTableHeader, .dataTableHeader td, .bundleContentTable th { background-color: #dde6f1; color: #1f4e8c; font-weight: bold; padding: 2px 4px; text-align: left; }\n" +
        ".tableRow, .lightTableRow { background-color: #f3f6fa; }\n" +
        ".tableEmpty { color: #999999; font-style: italic; }\n" +
        ".dataTable td, .tableContent td, .bundleContentTable td { padding: 2px 4px; vertical-align: top; }\n" +
        ".dataTableHilight { background-color: #fff6bf; }\n" +
        ".dataTableWrapped { white-space: normal; word-wrap: break-word; }\n" +
        ".dataTableMarker { width: 4px; }\n" +
        ".dataTableOK { color: #03a912; }\n" +
        ".dataTableError { color: #da0000; }\n" +
        ".metricsTableRow, .metricsPrompt { white-space: nowrap; }\n" +
        ".currentMemory { font-weight: bold; }\n" +
        ".separator { border-top: 1px solid #9db3cf; }\n" +
        ".traceLine { white-space: nowrap; }\n" +
        ".traceClass { color: #1f4e8c; }\n" +
        ".traceMethod { font-weight: bold; }\n" +
        ".traceFile { color: #666666; }\n" +
        ".traceNative { color: #999999; font-style: italic; }\n" +
        ".stackTraceUrl { font-size: 10px; }\n" +
        ".transferring { color: #c48a00; }\n" +
        ".rotationSchedule { font-size: 10px; }\n" +
        ".updateLink, .updateLinks { text-align: right; padding: 2px 0px; }\n" +
        ".progressBar { border: 1px solid #9db3cf; height: 12px; }\n" +
        ".submitBarBorder, .submitBarBorderSuccess, .submitBarBorderError { border: 1px solid #9db3cf; padding: 1px; }\n" +
        ".submitBarBorderSuccess { border-color: #03a912; }\n" +
        ".submitBarBorderError { border-color: #da0000; }\n" +
        ".submitBarContent { padding: 4px; }\n" +
        ".submitBarContentSuccess { padding: 4px; background-color: #e6f7e8; color: #026b0c; }\n" +
        ".submitBarContentError { padding: 4px; background-color: #fbe4e4; color: #a00000; }\n" +
        ".tocHeader { font-weight: bold; color: #1f4e8c; padding-top: 6px; }\n" +
        ".tocSubHeader { font-weight: bold; padding-top: 4px; }\n" +
        ".tocItem, .tocLine { padding-left: 8px; white-space: nowrap; }\n" +
        ".tocInstanceName { font-weight: bold; }\n" +
        ".tocStatusIndicator { width: 10px; }\n" +
        ".tocNotificationWarning { color: #da0000; }\n" +
        ".notificationTitle { font-weight: bold; }\n" +
        ".notificationTime, .notificationId, .notificationPlugin { color: #666666; font-size: 10px; }\n" +
        ".notificationSeverity { font-weight: bold; }\n" +
        ".notificationMessage { padding: 2px 0px 6px 0px; }\n" +
        ".bundleInventory, .bundleAncillary { font-size: 10px; }\n" +
        ".bundleTitle { font-weight: bold; }\n" +
        ".serverScanOutput td { padding: 1px 2px; }\n" +
        ".loading { display: none; position: fixed; top: 50%; left: 50%; z-index: 200; }\n" +
        ".popupBackground { position: fixed; top: 0px; left: 0px; width: 100%; height: 100%; background-color: #000000; opacity: 0.4; filter: alpha(opacity=40); z-index: 100; }\n" +
        ".popupForeground { position: fixed; top: 50%; left: 50%; background-color: #ffffff; border: 1px solid #9db3cf; z-index: 101; }\n" +
        ".popupContent { text-align: left; }\n" +
        ".popupSubtitle { font-weight: bold; padding: 2px 0px 6px 0px; }\n" +
        ".popupTd { font-size: 11px; }\n" +
        ".popupHelptext { font-size: 10px; color: #666666; }\n" +
        ".popupCheckbox { padding: 4px 0px; }\n" +
        ".popupButtons { text-align: right; }\n";

    public FCSS() {
        super();
    }

    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        setMimeType("text/css");
        write(STYLE_SHEET);
    }
}
