<?xml version="1.0" encoding="UTF-8"?>
<!--
  The report of one test: the XML of reports.AnalysisXMLReader to XSL-FO.
  Each tova element gets a page sequence holding the pages that its show...
  attributes enable. Charts are tova:chart elements that the chart filter
  (xml.Filters) replaces with SVG before FOP sees them.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:tova="http://charts.example/">

  <xsl:output method="xml" encoding="UTF-8"/>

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
      <xsl:apply-templates select="tova"/>
    </fo:root>
  </xsl:template>

  <!-- One page sequence per test. -->
  <xsl:template match="tova">
    <fo:page-sequence master-reference="page">
      <fo:static-content flow-name="xsl-region-before" start-indent="0.5in" end-indent="0.5in">
        <fo:block font-size="8pt">
          T.O.V.A. Report: <xsl:value-of select="@name"/>,
          <xsl:value-of select="@type"/> test of <xsl:value-of select="@test-date"/>
        </fo:block>
      </fo:static-content>
      <xsl:call-template name="footer"/>
      <fo:flow flow-name="xsl-region-body" start-indent="0.5in" end-indent="0.5in">
        <fo:block>
          <xsl:if test="@showintro"><xsl:call-template name="intro"/></xsl:if>
          <xsl:if test="@showinterp"><xsl:call-template name="interp"/></xsl:if>
          <xsl:if test="@showpatterns"><xsl:call-template name="patterns"/></xsl:if>
          <xsl:if test="@shownorms"><xsl:call-template name="norms"/></xsl:if>
          <xsl:if test="@showadhd"><xsl:call-template name="adhd"/></xsl:if>
          <xsl:if test="@showtables"><xsl:call-template name="tables"/></xsl:if>
          <xsl:if test="@showrawgraphs"><xsl:call-template name="rawgraphs"/></xsl:if>
          <xsl:if test="@showerrorgraphs"><xsl:call-template name="errorgraphs"/></xsl:if>
          <xsl:if test="@showhistograms"><xsl:call-template name="histograms"/></xsl:if>
        </fo:block>
      </fo:flow>
    </fo:page-sequence>
  </xsl:template>

  <!-- Report date, program version and device serial (from sessions). -->
  <xsl:template name="footer">
    <fo:static-content flow-name="xsl-region-after" start-indent="0.5in" end-indent="0.5in">
      <fo:block font-size="7pt">
        Report date <xsl:value-of select="/sessions/@report-date"/>
        <xsl:text> </xsl:text><xsl:value-of select="/sessions/@report-time"/>
        - Program version <xsl:value-of select="/sessions/@version"/>
        - Device serial <xsl:value-of select="/sessions/@serial"/>
        - Page <fo:page-number/>
      </fo:block>
    </fo:static-content>
  </xsl:template>

  <!-- A page title, starting a new page. -->
  <xsl:template name="title">
    <xsl:param name="text"/>
    <fo:block break-before="page" font-size="14pt" line-height="1.2" font-weight="bold" space-after="4mm">
      <xsl:value-of select="$text"/>
    </fo:block>
  </xsl:template>

  <!-- A label and its value. -->
  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="value"/>
    <fo:list-item>
      <fo:list-item-label end-indent="label-end()"><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:list-item-label>
      <fo:list-item-body start-indent="body-start()"><fo:block><xsl:value-of select="$value"/></fo:block></fo:list-item-body>
    </fo:list-item>
  </xsl:template>

  <!-- INTRO: subject and test details, medications. -->
  <xsl:template name="intro">
    <xsl:call-template name="title"><xsl:with-param name="text">Subject and Test</xsl:with-param></xsl:call-template>
    <fo:list-block provisional-distance-between-starts="40mm">
        <xsl:call-template name="row"><xsl:with-param name="label">Name</xsl:with-param><xsl:with-param name="value" select="@name"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Subject ID</xsl:with-param><xsl:with-param name="value" select="@subjectid"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Gender</xsl:with-param><xsl:with-param name="value" select="@gender"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Birth date</xsl:with-param><xsl:with-param name="value" select="@birth-date"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Age at test</xsl:with-param><xsl:with-param name="value" select="@age"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Session</xsl:with-param><xsl:with-param name="value" select="@session"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Test date</xsl:with-param><xsl:with-param name="value" select="concat(@test-date, ' ', @test-time)"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Tester</xsl:with-param><xsl:with-param name="value" select="@tester"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Test type</xsl:with-param><xsl:with-param name="value" select="concat(@type, ', format ', @format)"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Timing</xsl:with-param><xsl:with-param name="value" select="concat('ISI ', @isi, ' ms, on ', @on-time, ' ms, off ', @off-time, ' ms, anticipatory below ', @anticipatory-time, ' ms')"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Test version</xsl:with-param><xsl:with-param name="value" select="@version"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Device serial</xsl:with-param><xsl:with-param name="value" select="@serial"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Usable</xsl:with-param><xsl:with-param name="value" select="@usable"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Comments</xsl:with-param><xsl:with-param name="value" select="@comments"/></xsl:call-template>
    </fo:list-block>
    <fo:block font-weight="bold" space-before="4mm">Medications</fo:block>
    <xsl:if test="not(medication)"><fo:block>None</fo:block></xsl:if>
    <xsl:for-each select="medication">
      <fo:block>
        <xsl:value-of select="."/>: dosage <xsl:value-of select="@dosage"/>,
        interval <xsl:value-of select="@interval"/> hours
      </fo:block>
    </xsl:for-each>
  </xsl:template>

  <!-- A header of the interpretation with its result in its colour. -->
  <xsl:template match="header">
    <fo:block font-size="12pt" line-height="1.2" font-weight="bold" space-before="4mm" space-after="2mm">
      <xsl:value-of select="."/>
      <xsl:if test="@result">
        <xsl:text>: </xsl:text>
        <fo:inline color="{@color}"><xsl:value-of select="@result"/></fo:inline>
      </xsl:if>
    </fo:block>
  </xsl:template>

  <xsl:template match="note">
    <fo:block font-size="11pt" line-height="1.2" end-indent="1.5in" space-after="2mm">
      <xsl:if test="@lead"><fo:inline font-weight="bold"><xsl:value-of select="@lead"/></fo:inline></xsl:if>
      <xsl:value-of select="."/>
    </fo:block>
  </xsl:template>

  <!-- INTERP: validity, norm and summary headers with their notes. -->
  <xsl:template name="interp">
    <xsl:call-template name="title"><xsl:with-param name="text">Interpretation</xsl:with-param></xsl:call-template>
    <xsl:apply-templates select="header[@class != 'adhd'] | note[@class != 'patterns' and @class != 'adhd']"/>
  </xsl:template>

  <!-- PATTERNS: pattern notes. -->
  <xsl:template name="patterns">
    <xsl:call-template name="title"><xsl:with-param name="text">Response Patterns</xsl:with-param></xsl:call-template>
    <xsl:apply-templates select="note[@class = 'patterns']"/>
  </xsl:template>

  <!-- ADHD: the ADHD comparison header and its notes. -->
  <xsl:template name="adhd">
    <xsl:call-template name="title"><xsl:with-param name="text">ADHD Comparison</xsl:with-param></xsl:call-template>
    <xsl:apply-templates select="header[@class = 'adhd'] | note[@class = 'adhd']"/>
  </xsl:template>

  <!-- A table with the groups as columns; rows are the given elements. -->
  <xsl:template name="group-table">
    <xsl:param name="rows"/>
    <xsl:param name="format" select="'0.##'"/>
    <fo:table table-layout="fixed" width="7.5in" space-after="6mm">
      <fo:table-column column-width="55mm"/>
      <fo:table-column column-width="10mm"/>
      <fo:table-column column-width="proportional-column-width(1)" number-columns-repeated="{count(validity/group)}"/>
      <fo:table-header font-weight="bold" background-color="#DDDDDD" start-indent="0in" end-indent="0in">
        <fo:table-row>
          <fo:table-cell><fo:block>Measure</fo:block></fo:table-cell>
          <fo:table-cell><fo:block>Units</fo:block></fo:table-cell>
          <xsl:for-each select="validity/group">
            <fo:table-cell text-align="end"><fo:block><xsl:value-of select="@name"/></fo:block></fo:table-cell>
          </xsl:for-each>
        </fo:table-row>
      </fo:table-header>
      <fo:table-body start-indent="0in" end-indent="0in">
        <xsl:for-each select="$rows">
          <fo:table-row>
            <fo:table-cell>
              <fo:block>
                <xsl:if test="starts-with(@name, ' ')"><xsl:attribute name="margin-left">4mm</xsl:attribute></xsl:if>
                <xsl:value-of select="normalize-space(@name)"/>
              </fo:block>
            </fo:table-cell>
            <fo:table-cell><fo:block><xsl:value-of select="@units"/></fo:block></fo:table-cell>
            <xsl:for-each select="group">
              <fo:table-cell text-align="end">
                <fo:block>
                  <xsl:value-of select="format-number(@value, $format)"/>
                  <xsl:if test="@ratio">/<xsl:value-of select="@ratio"/></xsl:if>
                </fo:block>
              </fo:table-cell>
            </xsl:for-each>
          </fo:table-row>
        </xsl:for-each>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <!-- NORMS: standard scores (z), norm means, and a chart of the standard scores. -->
  <xsl:template name="norms">
    <xsl:call-template name="title"><xsl:with-param name="text">Comparison to the Normative Sample</xsl:with-param></xsl:call-template>
    <fo:block font-weight="bold" space-after="2mm">z-scores (standard score = 100 + 15 z)</fo:block>
    <xsl:call-template name="group-table">
      <xsl:with-param name="rows" select="zscore"/>
      <xsl:with-param name="format" select="'0.00'"/>
    </xsl:call-template>
    <fo:block font-weight="bold" space-after="2mm">Norms</fo:block>
    <xsl:call-template name="group-table">
      <xsl:with-param name="rows" select="norm"/>
    </xsl:call-template>
    <!-- Markers: the norm mean (100), borderline (85), and not normal (80 and under) as a band. -->
    <fo:block text-align="center">
      <fo:instream-foreign-object>
        <tova:chart tova:type="line" tova:name="Standard Scores" tova:domainLabel="Group"
            tova:rangeLabel="Standard score" tova:lowerRange="40" tova:upperRange="160"
            tova:width="480" tova:height="300">
          <xsl:for-each select="zscore">
            <tova:dataset tova:name="{@name}">
              <xsl:for-each select="group">
                <tova:value tova:name="{@name}" tova:value="{100 + 15 * @value}"/>
              </xsl:for-each>
            </tova:dataset>
          </xsl:for-each>
          <tova:marker tova:value="100" tova:color="#008000" tova:label="Mean"/>
          <tova:marker tova:value="85" tova:color="#FFA500" tova:label="Borderline"/>
          <tova:marker tova:value="40" tova:range="40" tova:color="#FF0000"/>
        </tova:chart>
      </fo:instream-foreign-object>
    </fo:block>
  </xsl:template>

  <!-- TABLES: the statistics with the groups as columns. -->
  <xsl:template name="tables">
    <xsl:call-template name="title"><xsl:with-param name="text">Tabulated Data</xsl:with-param></xsl:call-template>
    <xsl:call-template name="group-table">
      <xsl:with-param name="rows" select="statistics"/>
    </xsl:call-template>
  </xsl:template>

  <!-- RAWGRAPHS: response times to targets, as means of runs of ten targets within each block
       (one point per run, named by the trial the run starts at). -->
  <xsl:template name="rawgraphs">
    <xsl:call-template name="title"><xsl:with-param name="text">Response Times</xsl:with-param></xsl:call-template>
    <fo:block text-align="center">
      <fo:instream-foreign-object>
        <tova:chart tova:type="line" tova:name="Response times, mean of ten targets"
            tova:domainLabel="Trial" tova:rangeLabel="msec" tova:width="480" tova:height="300">
          <tova:dataset tova:name="Response time">
            <xsl:for-each select="block/isi[@target = 'true' and response]">
              <xsl:if test="count(preceding-sibling::isi[@target = 'true' and response]) mod 10 = 0">
                <xsl:variable name="run" select=". | following-sibling::isi[@target = 'true' and response][position() &lt; 10]"/>
                <tova:value tova:name="{count(preceding-sibling::isi) + count(../preceding-sibling::block/isi) + 1}"
                    tova:value="{sum($run/response[1]/@time) div count($run)}"/>
              </xsl:if>
            </xsl:for-each>
          </tova:dataset>
        </tova:chart>
      </fo:instream-foreign-object>
    </fo:block>
  </xsl:template>

  <!-- An extinction chart: one step down at each trial with an error of the type. -->
  <xsl:template name="extinction">
    <xsl:param name="type"/>
    <fo:block text-align="center" space-after="4mm">
      <fo:instream-foreign-object>
        <tova:chart tova:type="extinction" tova:name="{$type} errors" tova:domainLabel="Trial"
            tova:rangeLabel="Trials left" tova:width="480" tova:height="260">
          <tova:dataset tova:type="extinction" tova:name="{$type}">
            <xsl:for-each select="block/isi[error/@type = $type]">
              <tova:value tova:value="{count(preceding-sibling::isi) + count(../preceding-sibling::block/isi) + 1}"/>
            </xsl:for-each>
          </tova:dataset>
        </tova:chart>
      </fo:instream-foreign-object>
    </fo:block>
  </xsl:template>

  <!-- ERRORGRAPHS: where the omission and commission errors fell. -->
  <xsl:template name="errorgraphs">
    <xsl:call-template name="title"><xsl:with-param name="text">Errors</xsl:with-param></xsl:call-template>
    <xsl:call-template name="extinction"><xsl:with-param name="type">Omission</xsl:with-param></xsl:call-template>
    <xsl:call-template name="extinction"><xsl:with-param name="type">Commission</xsl:with-param></xsl:call-template>
  </xsl:template>

  <!-- HISTOGRAMS: response times to targets and to non-targets. -->
  <xsl:template name="histograms">
    <xsl:call-template name="title"><xsl:with-param name="text">Response Time Histogram</xsl:with-param></xsl:call-template>
    <fo:block text-align="center">
      <fo:instream-foreign-object>
        <tova:chart tova:type="histogram" tova:name="Response times" tova:domainLabel="msec"
            tova:rangeLabel="Responses" tova:width="480" tova:height="300">
          <tova:dataset tova:type="histogram" tova:name="Targets" tova:color="#0000FF">
            <xsl:for-each select="block/isi[@target = 'true']/response">
              <tova:value tova:value="{@time}"/>
            </xsl:for-each>
          </tova:dataset>
          <tova:dataset tova:type="histogram" tova:name="Non-targets" tova:color="#FF0000">
            <xsl:for-each select="block/isi[@target = 'false']/response">
              <tova:value tova:value="{@time}"/>
            </xsl:for-each>
          </tova:dataset>
        </tova:chart>
      </fo:instream-foreign-object>
    </fo:block>
  </xsl:template>

</xsl:stylesheet>
