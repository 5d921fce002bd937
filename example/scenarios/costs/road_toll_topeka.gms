**************************************************************************
*
*  author              : Jane Analyst
*  purpose             : Road toll on all shipments to Topeka
*  policy area         : costs
*  keywords            : toll, freight
*
**************************************************************************
c(i,'topeka') = c(i,'topeka') + 0.02 ;
