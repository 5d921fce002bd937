# ------------------------------------------------------------------------------
#  Example R task of the example (task "Report in R"). The GUI writes the
#  settings into an include file and passes its name as the first argument.
# ------------------------------------------------------------------------------
args <- commandArgs(trailingOnly = TRUE)
source(args[1])

cat("Report in R for task", Task, "of workstep", workStep, "\n")
cat("Scenario:", scenario, " run label:", runLabel, " report:", writeReport, "\n")
print(p_yield)
if (writeReport == "true") {
  dir.create(file.path(resdir, "report"), showWarnings = FALSE, recursive = TRUE)
  out <- file.path(resdir, "report", paste0("yields_", scenario, ".", reportFormat))
  write.csv(as.data.frame(p_yield), out)
  cat("Report written to", out, "\n")
}
