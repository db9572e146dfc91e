<?xml version="1.0" encoding="UTF-8"?>
<!--
  The comparison of several tests: the XML of reports.AnalysisXMLReader to
  XSL-FO. One table with a column per test (date, type and the whole-test
  statistics), and a line chart of the response time variability of each test
  by group, drawn by the chart filter (xml.Filters) from the tova:chart element.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:tova="http://charts.example/">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:variable name="tests" select="/sessions/tova"/>

  <xsl:template match="/sessions">
    <fo:root font-family="Helvetica" font-size="9pt" line-height="10pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="11in" page-width="8.5in"
            margin="0.5in 0in">
          <fo:region-body margin-top="0.4in" margin-bottom="0.4in"/>
          <fo:region-before extent="0.3in"/>
          <fo:region-after extent="0.3in"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:static-content flow-name="xsl-region-before" start-indent="0.5in" end-indent="0.5in">
          <fo:block font-size="8pt">
            T.O.V.A. Comparison: <xsl:value-of select="tova[1]/@name"/>
          </fo:block>
        </fo:static-content>
        <fo:static-content flow-name="xsl-region-after" start-indent="0.5in" end-indent="0.5in">
          <fo:block font-size="7pt">
            Report date <xsl:value-of select="@report-date"/>
            <xsl:text> </xsl:text><xsl:value-of select="@report-time"/>
            - Program version <xsl:value-of select="@version"/>
            - Device serial <xsl:value-of select="@serial"/>
            - Page <fo:page-number/>
          </fo:block>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body" start-indent="0.5in" end-indent="0.5in">
          <fo:block font-size="14pt" line-height="1.2" font-weight="bold" space-after="4mm">
            Comparison of <xsl:value-of select="count($tests)"/> tests
          </fo:block>
          <xsl:call-template name="table"/>
          <xsl:call-template name="chart"/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <!-- A row of the table: a label, then one cell per test. -->
  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="attribute"/>
    <fo:table-row>
      <fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:table-cell>
      <xsl:for-each select="$tests">
        <fo:table-cell text-align="end"><fo:block><xsl:value-of select="@*[name() = $attribute]"/></fo:block></fo:table-cell>
      </xsl:for-each>
    </fo:table-row>
  </xsl:template>

  <!-- The tests side by side; statistics are those of the whole test (the last group). -->
  <xsl:template name="table">
    <fo:table table-layout="fixed" width="7.5in">
      <fo:table-column column-width="50mm"/>
      <xsl:for-each select="$tests"><fo:table-column column-width="proportional-column-width(1)"/></xsl:for-each>
      <fo:table-header font-weight="bold" background-color="#DDDDDD" start-indent="0in" end-indent="0in">
        <fo:table-row>
          <fo:table-cell><fo:block>Test</fo:block></fo:table-cell>
          <xsl:for-each select="$tests">
            <fo:table-cell text-align="end"><fo:block><xsl:value-of select="position()"/></fo:block></fo:table-cell>
          </xsl:for-each>
        </fo:table-row>
      </fo:table-header>
      <fo:table-body start-indent="0in" end-indent="0in">
        <xsl:call-template name="row"><xsl:with-param name="label">Name</xsl:with-param><xsl:with-param name="attribute">name</xsl:with-param></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Test date</xsl:with-param><xsl:with-param name="attribute">test-date</xsl:with-param></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Test time</xsl:with-param><xsl:with-param name="attribute">test-time</xsl:with-param></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Age</xsl:with-param><xsl:with-param name="attribute">age</xsl:with-param></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Type</xsl:with-param><xsl:with-param name="attribute">type</xsl:with-param></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Format</xsl:with-param><xsl:with-param name="attribute">format</xsl:with-param></xsl:call-template>
        <xsl:for-each select="$tests[1]/statistics">
          <xsl:variable name="i" select="position()"/>
          <fo:table-row>
            <fo:table-cell>
              <fo:block>
                <xsl:if test="starts-with(@name, ' ')"><xsl:attribute name="margin-left">4mm</xsl:attribute></xsl:if>
                <xsl:value-of select="normalize-space(@name)"/>
                <xsl:if test="@units"> (<xsl:value-of select="@units"/>)</xsl:if>
              </fo:block>
            </fo:table-cell>
            <xsl:for-each select="$tests">
              <xsl:variable name="group" select="statistics[$i]/group[last()]"/>
              <fo:table-cell text-align="end">
                <fo:block>
                  <xsl:value-of select="format-number($group/@value, '0.##')"/>
                  <xsl:if test="$group/@ratio">/<xsl:value-of select="$group/@ratio"/></xsl:if>
                </fo:block>
              </fo:table-cell>
            </xsl:for-each>
          </fo:table-row>
        </xsl:for-each>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <!-- The response time variability across the tests: one line per test over its groups. -->
  <xsl:template name="chart">
    <fo:block space-before="6mm" text-align="center">
      <fo:instream-foreign-object>
        <tova:chart tova:type="line" tova:name="RT Variability" tova:domainLabel="Group"
            tova:rangeLabel="msec" tova:width="480" tova:height="300">
          <xsl:for-each select="$tests">
            <tova:dataset tova:name="{position()}: {@test-date}">
              <xsl:for-each select="statistics[@name = 'RT Variability']/group">
                <tova:value tova:name="{@name}" tova:value="{@value}"/>
              </xsl:for-each>
            </tova:dataset>
          </xsl:for-each>
        </tova:chart>
      </fo:instream-foreign-object>
    </fo:block>
  </xsl:template>

</xsl:stylesheet>
